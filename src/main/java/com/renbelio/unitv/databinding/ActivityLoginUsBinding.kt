/*
 * Inflates activity_login_us and looks up its username, password and submit views once, keeping
 * them as fields; inflate is the only way to build one.
 */
package com.renbelio.unitv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.renbelio.unitv.R

// View binding for activity_login_us.xml, written by hand as AGP would generate it.
class ActivityLoginUsBinding private constructor(val root: View) {
    val edtUser: EditText = root.findViewById(R.id.edtUser)
    val edtPass: EditText = root.findViewById(R.id.edtPass)
    val btnEntrar: Button = root.findViewById(R.id.btnEntrar)

    companion object {
        // There is no parent and nothing is attached, so the caller must attach root itself, e.g.
        // with setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginUsBinding(inflater.inflate(R.layout.activity_login_us, null, false))
    }
}
