/*
 * Holds a color match as a project item detail, stored under key "m", and always reports the COLOR
 * type.
 */
package com.bratavan.projects.model

import com.bratavan.deck.color.ColorMatch

class ColorDetail(@com.google.gson.annotations.SerializedName("m") @com.google.gson.annotations.Expose var match: ColorMatch) : ProjectDetail {
    override fun getType(): ProjectItem.ProjectType {
        return ProjectItem.ProjectType.COLOR
    }
}
