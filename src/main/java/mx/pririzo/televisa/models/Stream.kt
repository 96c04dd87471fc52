/*
 * Its code is what YoutubeActivity puts into the embed URL.
 */
package mx.pririzo.televisa.models

class Stream(val code: String?)
