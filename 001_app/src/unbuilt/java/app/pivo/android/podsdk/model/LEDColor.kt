/*
 * Maps LED colours to numeric codes in both directions. Each constant carries an Int value from 0
 * to 8, and of(Int) reads that value back. getValue() gives a byte that matches the value for
 * every colour except WHITE, and of(Byte) decodes that byte.
 */
package app.pivo.android.podsdk.model

enum class LEDColor constructor(var value: Int) {
	OFF(0x0),
	CYAN(0x1),
	BLUE(0x2),
	RED(0x3),
	GREEN(0x4),
	YELLOW(0x5),
	PURPLE(0x6),
	ORANGE(0x07),
	WHITE(0x8);

	/**
	 * WHITE becomes 0xFF, which is -1 as a signed Byte, so of(Byte) reads it back as WHITE.
	 */
	fun getValue(): Byte {
		return when (this) {
			LEDColor.CYAN -> 0x01.toByte()
			LEDColor.BLUE -> 0x02.toByte()
			LEDColor.RED -> 0x03.toByte()
			LEDColor.GREEN -> 0x04.toByte()
			LEDColor.YELLOW -> 0x05.toByte()
			LEDColor.PURPLE -> 0x06.toByte()
			LEDColor.ORANGE -> 0x07.toByte()
			LEDColor.WHITE -> (0xFF).toByte()
			else -> 0x00.toByte()
		}
	}

	companion object {
		fun of(value: Int): LEDColor = when (value) {
			0x01 -> LEDColor.CYAN
			0x02 -> LEDColor.BLUE
			0x03 -> LEDColor.RED
			0x04 -> LEDColor.GREEN
			0x05 -> LEDColor.YELLOW
			0x06 -> LEDColor.PURPLE
			0x07 -> LEDColor.ORANGE
			0x08 -> LEDColor.WHITE
			else -> LEDColor.OFF
		}
		/**
		 * An unknown byte yields null, whereas of(Int) falls back to OFF.
		 */
		fun of(value: Byte): LEDColor? = when (value.toInt()) {
			0x00 -> LEDColor.OFF
			0x01 -> LEDColor.CYAN
			0x02 -> LEDColor.BLUE
			0x03 -> LEDColor.RED
			0x04 -> LEDColor.GREEN
			0x05 -> LEDColor.YELLOW
			0x06 -> LEDColor.PURPLE
			0x07 -> LEDColor.ORANGE
			-0x01 -> LEDColor.WHITE
			else -> null
		}
	}
}
