/*
 * Gson-decoded schedule entry; program_id fills programId, and starts_at fills startsAt.
 */
package mx.pririzo.televisa.models

class Schedule(val programId: Int, val startsAt: String?, val program: Program?) {

    class Program(val title: String?, val description: String?, val image: String?)
}
