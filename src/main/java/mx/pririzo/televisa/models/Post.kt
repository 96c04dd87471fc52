/*
 * Gson-decoded post; a key missing from the JSON leaves its field null.
 */
package mx.pririzo.televisa.models

class Post(val title: String?, val description: String?, val image: String?, val link: String?)
