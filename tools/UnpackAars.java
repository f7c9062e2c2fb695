/*
 * Unpacks each .aar zip in one directory into its own folder under another, rejecting any entry
 * whose path escapes that folder.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks every *.aar in args[0] into args[1]/<file name without .aar>/ (Maven's unpack cannot open .aar). */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    Path in = Paths.get(args[0]), out = Paths.get(args[1]);
    // A missing input directory is no error; nothing is unpacked.
    if (!Files.isDirectory(in)) return;
    try (DirectoryStream<Path> aars = Files.newDirectoryStream(in, "*.aar")) {
      for (Path aar : aars) {
        // lib.aar goes to out/lib; only a trailing .aar is cut.
        Path dest = out.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", "")).normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
          for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            Path target = dest.resolve(e.getName()).normalize();
            // After normalize, an entry such as ../x leaves dest and stops the run.
            if (!target.startsWith(dest)) throw new IOException("bad entry " + e.getName() + " in " + aar);
            if (e.isDirectory()) { Files.createDirectories(target); continue; }
            Files.createDirectories(target.getParent());
            // Reruns overwrite earlier files.
            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }
}
