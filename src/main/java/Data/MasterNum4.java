/*
 * Type code 4; inherits MasterNum3's short-based layout without changes.
 */
package Data;

class MasterNum4 extends MasterNum3
{
}
