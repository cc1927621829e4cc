/*
 * Declares an empty public class with no fields or methods.
 */
package no.mivoria.android.litago;

public class ArrowController {
}
