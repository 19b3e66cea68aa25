// Stand-in for ML Kit's on-device text recognition model: hands the picture to Tesseract (Debian's
// `tesseract` command) and groups its output into blocks (split at blank lines) of lines.
package T1;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import R1.b_2;
import R1.d_2;
import R1.e_2;

public class a_2 {
  private final U1.a_2 options;

  public a_2(U1.a_2 options) {
    this.options = options;
  }

  public e_2 a(M1.a_2 image) throws IOException, InterruptedException {
    Bitmap bitmap = image.getBitmap();
    // Camera Image input is refused here, whereas ML Kit's recognizer also reads pictures made
    // from a camera Image.
    if (bitmap == null) throw new IOException("Only bitmap input is supported");
    File png = File.createTempFile("mlkit-text", ".png");
    try {
      try (OutputStream out = new FileOutputStream(png)) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Could not encode the picture");
      }
      Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", options.language, "--psm", "6")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (p.waitFor() != 0) throw new IOException("tesseract failed with status " + p.exitValue());
      List<d_2> blocks = new ArrayList<>();
      List<b_2> lines = new ArrayList<>();
      for (String line : (text + "\n").split("\n", -1)) {
        if (!line.trim().isEmpty()) {
          lines.add(new b_2(line.trim()));
        } else if (!lines.isEmpty()) {
          blocks.add(new d_2(lines));
          lines = new ArrayList<>();
        }
      }
      return new e_2(blocks);
    } finally {
      Files.deleteIfExists(png.toPath());
    }
  }
}
