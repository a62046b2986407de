/*
 * Empty activity that the sign-in screen opens once an account is accepted.
 */
package com.renbelio.unitv.activities

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
