/*
 * Lets each project item detail report which ProjectType it belongs to.
 */
package com.bratavan.projects.model

interface ProjectDetail {
    fun getType(): ProjectItem.ProjectType
}
