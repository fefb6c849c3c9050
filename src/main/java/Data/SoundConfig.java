/*
 * Plain holder for a sound entry's show flag, size and type name.
 */
package Data;

class SoundConfig
{
	static final int SOUND_NUM = 5;
	byte show;
	short soundSize;
	String typeName;
}
