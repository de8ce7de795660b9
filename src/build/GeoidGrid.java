import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Build step: writes the EGM96 15' geoid grid in the form GeoidAltAdjust reads, WW15MGH_1.DAC and
 * WW15MGH_2.DAC (big-endian signed 16-bit centimetres, rows from 90N to 90S, each from 0E eastward,
 * split at byte 0x100000), from the egm96_15.gtx of Debian's proj-data (a 40-byte header: origin
 * and steps as doubles, rows and columns as ints; then float metres, rows from the south, each from
 * the origin longitude eastward).
 * Usage: java GeoidGrid.java egm96_15.gtx assetsDir
 */
public class GeoidGrid {
	public static void main(String[] args) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(args[0])));
		in.readDouble();
		double lonOrigin = in.readDouble();
		in.readDouble();
		double lonStep = in.readDouble();
		int rows = in.readInt(), cols = in.readInt();
		float[] gtx = new float[rows * cols];
		for (int i = 0; i < gtx.length; i++) gtx[i] = in.readFloat();
		in.close();

		// column of 0E in the gtx rows
		int east = (int) Math.round(-lonOrigin / lonStep);
		Files.createDirectories(Paths.get(args[1]));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[1] + "/WW15MGH_1.DAC")));
		for (int r = rows - 1; r >= 0; r--) {
			for (int c = 0; c < cols; c++) {
				if (out.size() == 0x100000) {
					out.close();
					out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[1] + "/WW15MGH_2.DAC")));
				}
				out.writeShort(Math.round(gtx[r * cols + (c + east) % cols] * 100));
			}
		}
		out.close();
	}
}
