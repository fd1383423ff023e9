/*
 * Lists the organisations of the logged-in user and switches the user to the one that is tapped.
 * The server is asked first, and only when it does not report a negative code is the org recorded
 * on Root.user before going to the home page.
 */
package com.albevel.ia.app

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.http.GsonPost
import java.util.ArrayList
import android.os.Bundle

class SwitchOrgActivity : AppCompatActivity(){
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_org)
        list = findViewById(R.id.list) as ListView
        // Falls back to an empty list when the user has no orgs, so the adapter is never given
        // null; each row shows the item's string form.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, Root.user.orgs.takeUnless { it.isNullOrEmpty() } ?: ArrayList<Vt>())
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val item = list.getItemAtPosition(pos) as Vt
                toSwitch(item)
            }
        }
        // A user type of "1" titles the list with farms, and any other type titles it with
        // departments.
        findViewById<TextView>(R.id.tv_caption).text = if (Root.user.type == "1") "选择农场" else "选择部门"
    }

    private fun toSwitch(item: Vt) {
        Root.http(GsonPost("/updateOrg/${item.value}", StringResult::class.java, Response.Listener {
            // A negative code keeps the user on this screen and shows the server message; a zero
            // or positive code counts as success.
            if (it.code < 0) {
                Toast.makeText(this, "选择失败：" + (it.msg ?: ""), Toast.LENGTH_LONG).show()
            } else {
                // Only the in-memory user is updated here; nothing in this method writes to
                // preferences.
                Root.user.org = item.value
                Root.user.orgName = item.text
                Root.gotoHomePage(this)
                finish()
            }
        }, Response.ErrorListener {
            Toast.makeText(this, it.message ?: "联网失败", Toast.LENGTH_LONG).show()
        }))
    }
}
