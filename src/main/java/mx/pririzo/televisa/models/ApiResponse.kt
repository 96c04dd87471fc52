/*
 * Gson target for a reply wrapped in a data object; any absent list stays null.
 */
package mx.pririzo.televisa.models

class ApiResponse(val data: Data?) {

    class Data(
        val slides: List<Slide>?,
        val posts: List<Post>?,
        val streams: List<Stream>?,
        val schedules: List<Schedule>?
    )
}
