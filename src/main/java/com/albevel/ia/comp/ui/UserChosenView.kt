/*
 * A FrameLayout overlay that shows a user-picking panel: a list, a close icon, a clear button and
 * an OK button. It reports the outcome through one of two callbacks. Call init first to bind the
 * list adapter and choose single or multiple mode; show then pre-checks the given value or values
 * and makes the panel visible. Clear sends an empty result and OK sends the adapter's checked
 * selection, and both then hide the panel. Close hides it without calling back.
 */
package com.albevel.ia.comp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.data.model.User

class UserChosenView : FrameLayout, View.OnClickListener {
    private lateinit var root: View
    private lateinit var btnClear: Button
    private lateinit var btnOk: Button
    private lateinit var rvData: RecyclerView
    /**
     * Set only by init; it decides which of the two callbacks clear and OK invoke.
     */
    private var multiple: Boolean = false
    /**
     * Single-mode callback, set through setOnListener; it receives null when clearing or when no
     * adapter is bound.
     */
    private var onListener: (user: User?) -> Unit = {}
    fun setOnListener(l: (user: User?) -> Unit) { onListener = l }
    /**
     * Multiple-mode callback, assigned directly as a public property; it receives an empty list
     * when clearing or when no adapter is bound.
     */
    var onListeners: (users: List<User>) -> Unit = {}

    constructor(context: Context) : super(context) {
        // Inflating with attachToRoot set to true makes the layout's views children of this view,
        // so the findViewById calls below resolve against it; the other three constructors repeat
        // this same setup.
        root = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.user_chosen, this, true)
        findViewById<View>(R.id.iv_user_chosen_close).setOnClickListener(this)
        btnClear = findViewById<Button>(R.id.btn_user_chosen_clear)
        btnOk = findViewById<Button>(R.id.btn_user_chosen_ok)
        rvData = findViewById<RecyclerView>(R.id.rv_user_chosen_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(context)
        btnClear.setOnClickListener(this)
        btnOk.setOnClickListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        root = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.user_chosen, this, true)
        findViewById<View>(R.id.iv_user_chosen_close).setOnClickListener(this)
        btnClear = findViewById<Button>(R.id.btn_user_chosen_clear)
        btnOk = findViewById<Button>(R.id.btn_user_chosen_ok)
        rvData = findViewById<RecyclerView>(R.id.rv_user_chosen_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(context)
        btnClear.setOnClickListener(this)
        btnOk.setOnClickListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        root = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.user_chosen, this, true)
        findViewById<View>(R.id.iv_user_chosen_close).setOnClickListener(this)
        btnClear = findViewById<Button>(R.id.btn_user_chosen_clear)
        btnOk = findViewById<Button>(R.id.btn_user_chosen_ok)
        rvData = findViewById<RecyclerView>(R.id.rv_user_chosen_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(context)
        btnClear.setOnClickListener(this)
        btnOk.setOnClickListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        root = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.user_chosen, this, true)
        findViewById<View>(R.id.iv_user_chosen_close).setOnClickListener(this)
        btnClear = findViewById<Button>(R.id.btn_user_chosen_clear)
        btnOk = findViewById<Button>(R.id.btn_user_chosen_ok)
        rvData = findViewById<RecyclerView>(R.id.rv_user_chosen_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(context)
        btnClear.setOnClickListener(this)
        btnOk.setOnClickListener(this)
    }

    /**
     * Until this runs, the list has no adapter, so show skips pre-checking and OK reports an empty
     * result; a null clearText keeps the button's layout label.
     */
    fun init(multiple: Boolean = false, clearText: String? = null) {
        this.multiple = multiple
        clearText?.let { btnClear.text = it }
        UserChosenRecyclerViewAdapter.bind(context, rvData, multiple)
    }

    /**
     * Single-mode entry: marks the user matching value as checked, when an adapter is bound,
     * before making the panel visible.
     */
    fun show(value: String?) {
        rvData.adapter?.let {
            (it as UserChosenRecyclerViewAdapter).setChecked(value)
        }
        visibility = View.VISIBLE
    }

    /**
     * Multiple-mode entry: marks every listed value as checked before showing the panel.
     */
    fun show(value: List<String>) {
        rvData.adapter?.let {
            (it as UserChosenRecyclerViewAdapter).setChecked(value)
        }
        visibility = View.VISIBLE
    }

    /**
     * Clicks from any view other than the three wired ids do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_user_chosen_close -> {
                // Hides the panel without invoking either callback, so the caller's previous
                // selection stands.
                visibility = View.GONE
            }
            R.id.btn_user_chosen_clear -> {
                toClear()
            }
            R.id.btn_user_chosen_ok -> {
                toOk()
            }
        }
    }

    /**
     * With multiple true the caller gets onListeners(empty list); with it false the caller gets
     * onListener(null).
     */
    private fun toClear() {
        if (multiple) {
            this.onListeners(arrayListOf())
        } else {
            this.onListener(null)
        }
        visibility = View.GONE
    }

    private fun toOk() {
        rvData.adapter?.let {
            val adapter = it as UserChosenRecyclerViewAdapter
            if (multiple) {
                this.onListeners(adapter.getCheckedes())
            } else {
                this.onListener(adapter.getChecked())
            }
        } ?: run {
            if (multiple) {
                this.onListeners(arrayListOf())
            } else {
                this.onListener(null)
            }
        }
        visibility = View.GONE
    }
}
