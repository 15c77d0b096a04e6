package com.bratavan.projects.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import com.bratavan.projects.model.Project

/**
 * Header showing the project's name; the name can be edited while editing is on and is saved when
 * editing ends.
 */
class ProjectNameView(context: Context) : FrameLayout(context) {
    private var project: Project? = null
    private val nameView = EditText(context)

    init {
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        nameView.setSingleLine()
        // Read-only until setEditing(true).
        nameView.isEnabled = false
        addView(nameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
    }

    fun setProject(project: Project?) {
        this.project = project
        nameView.setText(project?.name ?: "")
        // A project without a name shows its display name (the creation date) as the hint.
        nameView.hint = project?.displayName ?: ""
    }

    fun setEditing(editing: Boolean, animated: Boolean) {
        nameView.isEnabled = editing
        // Without a project only the enabled state changes.
        val project = project ?: return
        // Trimmed before comparing, so adding only surrounding spaces does not count as a change.
        val name = nameView.text.toString().trim()
        // Saves only when editing ends and the name differs; clearing the field saves an empty
        // name.
        if (!editing && name != project.name) {
            project.name = name
            project.save()
        }
    }
}
