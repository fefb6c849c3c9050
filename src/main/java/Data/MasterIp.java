/*
 * Type code e_type_ip; it adds nothing, so it keeps MasterString's layout.
 */
package Data;

class MasterIp extends MasterString{
}
