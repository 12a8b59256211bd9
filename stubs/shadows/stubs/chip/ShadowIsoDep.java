package stubs.chip;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A stand-in for the NFC radio link to a passport chip (a device we can't have): a Robolectric
 * shadow of {@link IsoDep} whose transceive passes each APDU to the {@link PassportChip} that made
 * the tag, and whose close ends the chip's session. Connecting, timeouts and the extended length
 * flag stay with Robolectric's own IsoDep shadow. A tag that no chip made is lost on transceive.
 */
@Implements(IsoDep.class)
public class ShadowIsoDep extends org.robolectric.shadows.ShadowIsoDep {

	private PassportChip chip;

	@Implementation
	@Override
	protected void __constructor__(Tag tag) {
		chip = PassportChip.forTag(tag);
	}

	@Implementation
	@Override
	protected byte[] transceive(byte[] data) throws IOException {
		if (chip == null) {
			throw new IOException("Tag was lost.");
		}
		// Real IsoDep throws IllegalStateException when not connected, not IOException.
		if (!isConnected()) {
			throw new IOException("Tag is not connected");
		}
		return chip.transceive(data);
	}

	@Implementation
	@Override
	protected void close() {
		super.close();
		if (chip != null) {
			chip.reset();
		}
	}
}
