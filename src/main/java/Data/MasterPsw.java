/*
 * Adds no members, so it reads and writes exactly like MasterNumString.
 */
package Data;

class MasterPsw extends MasterNumString
{
}
