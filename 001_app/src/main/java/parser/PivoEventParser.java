package parser;

import app.pivo.android.podsdk.model.PivoEvent;

public interface PivoEventParser {
	/**
	 * Parses raw bytes into a {@link PivoEvent}.
	 *
	 * @param data raw bytes
	 * @return parsed event
	 */
	PivoEvent parse(byte[] data);
}
