/*
 * Serializable together with its nested Category, so a slide can travel in a Bundle or Intent
 * extra.
 */
package mx.pririzo.televisa.models

import java.io.Serializable

class Slide(
    val title: String?,
    val description: String?,
    val image: String?,
    val link: String?,
    val category: Category?
) : Serializable {

    class Category(val title: String?, val color: String?) : Serializable
}
