/*
 * Copies a MIDI byte array into a buffer of the same size, rewriting the byte that follows a
 * control-change status (0xB0 to 0xBF, any channel) with controller 7, then exposes the copy as a
 * stream. applyVolume must return true before openStream is called, because only applyVolume
 * allocates outputBytes.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class MidiVolumeFilter
{
	public byte[] inputBytes;
	public byte[] outputBytes;
	public int outputPos;

	public MidiVolumeFilter(byte[] inputBytes)
	{
		this.inputBytes = inputBytes;
	}

	// Copies MIDI bytes to a new buffer, intercepting any CC7
	// (Main Volume) messages and replacing the volume value with our custom
	// level. All other bytes pass through unchanged.
	public final boolean applyVolume(int volumeOverride)
	{
		outputPos = 0;
		if (this.inputBytes == null)
		{
			return false;
		}
		int length = this.inputBytes.length;
		try
		{
			this.outputBytes = new byte[this.inputBytes.length];
		} catch (Exception e)
		{
			this.outputBytes = null;
			return false;
		}

		try
		{
			int command;
			while (this.outputPos < length)
			{
				byte current = this.inputBytes[this.outputPos];
				this.outputBytes[this.outputPos++] = current;
				command = current;
				if (command < 0)
				{
					command += 256;
				}

				// A status between 176 and 191 passes: for example 0xB3 is 179, and 179 - 176 = 3
				// falls in [0, 16). A status that is the last byte is skipped because no
				// controller byte follows it.
				if (command - 176 >= 16 || command - 176 < 0 || this.outputPos == length)
				{
					continue;
				}

				int controller = this.inputBytes[this.outputPos];
				this.outputBytes[this.outputPos++] = (byte) controller;

				new StringBuffer().append("MIDI_VOLUME_CONTROLLER= ").append(controller).toString();

				if (this.outputPos < length && controller == 7)
				{
					// Only negative levels are changed, to 0. The byte cast keeps the low 8 bits,
					// so 300 is written as 44.
					this.outputBytes[this.outputPos++] = (byte) clampVolume(volumeOverride);
				}
			}

			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static int clampVolume(int volume)
	{
		return volume >= 0 ? volume : 0;
	}

	public final InputStream openStream()
	{
		return new ByteArrayInputStream(this.outputBytes);
	}
}
