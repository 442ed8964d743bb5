// Part of the stand-in for the app's servers (see StubServer): makes the bytes of the files and
// images it serves. The same name always gives the same bytes.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class FileMaker {
  private static final LocalDateTime FILE_TIME = LocalDateTime.of(2024, 1, 1, 0, 0);

  private FileMaker() {
  }

  /** A download file: .png is a 64x64 skin, .mcworld a world archive, anything else a pack archive. */
  static byte[] download(String name, String title) {
    if (name.endsWith(".png")) {
      return png(name, 64, 64);
    }
    if (name.endsWith(".mcworld")) {
      return zip(name, new String[][] {
          {"levelname.txt", title},
          {"manifest.json", manifest(name, title, "world_template")}});
    }
    return zip(name, new String[][] {
        {"manifest.json", manifest(name, title, name.contains("behavior") ? "data" : "resources")},
        {"texts/en_US.lang", "pack.name=" + title + "\n"}});
  }

  /** A PNG of the given size in colours taken from the name. */
  static byte[] png(String name, int width, int height) {
    int seed = name.hashCode();
    Color top = new Color(0x40 + (seed & 0x7F), 0x40 + ((seed >> 8) & 0x7F), 0x40 + ((seed >> 16) & 0x7F));
    Color bottom = top.darker();
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      int rgb = (y < height / 2 ? top : bottom).getRGB();
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  private static String manifest(String name, String title, String moduleType) {
    String header = UUID.nameUUIDFromBytes(("header:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    String module = UUID.nameUUIDFromBytes(("module:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    return "{\"format_version\":2,\"header\":{\"name\":\"" + title + "\",\"description\":\"" + name
        + "\",\"uuid\":\"" + header + "\",\"version\":[1,0,0],\"min_engine_version\":[1,16,0]},"
        + "\"modules\":[{\"type\":\"" + moduleType + "\",\"uuid\":\"" + module + "\",\"version\":[1,0,0]}]}";
  }

  private static byte[] zip(String name, String[][] entries) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (String[] entry : entries) {
        ZipEntry e = new ZipEntry(entry[0]);
        e.setTimeLocal(FILE_TIME);
        zip.putNextEntry(e);
        zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }
}
