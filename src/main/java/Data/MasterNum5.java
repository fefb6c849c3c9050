/*
 * Type code 5; the same short-based layout, inherited through MasterNum4.
 */
package Data;

class MasterNum5 extends MasterNum4 {
}
