/*
 * Saves a short list of path strings paired with bitmaps to a file per key, and loads it back. The
 * file holds a format int, an entry count, then for each entry a UTF path, a byte length and the
 * encoded picture. read returns null for anything out of range or undecodable. write goes through
 * AtomicFile, so a failed write leaves the earlier file in place. Both methods synchronize on the
 * class.
 */
package ir.melrerio.shop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class HomePictureCache {
  private static final int FORMAT = 1;
  private static final int MAX_PICTURE_BYTES = 4 * 1024 * 1024;
  final List<String> paths;
  final List<Bitmap> pictures;

  HomePictureCache(List<String> paths, List<Bitmap> pictures) {
    // Copies and then wraps both lists, so later changes to the caller's lists do not reach the
    // cache.
    this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
    this.pictures = Collections.unmodifiableList(new ArrayList<>(pictures));
  }

  private static AtomicFile file(File directory, String key) {
    return new AtomicFile(new File(directory, "home-pictures-" + key));
  }
  static synchronized HomePictureCache read(File directory, String key) {
    try (DataInputStream input = new DataInputStream(file(directory, key).openRead())) {
      if (input.readInt() != FORMAT) return null;
      int count = input.readInt();
      // Bounds the count read from the file, so a damaged header cannot drive a long loop.
      if (count < 0 || count > 8) return null;
      List<String> paths = new ArrayList<>(count);
      List<Bitmap> pictures = new ArrayList<>(count);
      for (int index = 0; index < count; index++) {
        paths.add(input.readUTF());
        int length = input.readInt();
        // Each length must be from 1 to 4,194,304 bytes before the array is allocated, which
        // bounds the memory a damaged file can claim.
        if (length <= 0 || length > MAX_PICTURE_BYTES) return null;
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (picture == null) return null;
        pictures.add(picture);
      }
      return new HomePictureCache(paths, pictures);
    } catch (IOException error) {
      // A missing file, truncated data or a wrong format all come back as null, so callers treat
      // an unreadable cache as absent.
      return null;
    }
  }

  static synchronized void write(File directory, String key, HomePictureCache cache) {
    AtomicFile file = file(directory, key);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      DataOutputStream stream = new DataOutputStream(output);
      stream.writeInt(FORMAT);
      stream.writeInt(cache.paths.size());
      for (int index = 0; index < cache.paths.size(); index++) {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // Each picture is encoded to memory first, so its exact size is known before the length
        // prefix is written.
        if (!cache.pictures.get(index).compress(Bitmap.CompressFormat.WEBP, 88, encoded) ||
            encoded.size() == 0 || encoded.size() > MAX_PICTURE_BYTES) {
          throw new IOException("Could not encode home picture");
        }
        stream.writeUTF(cache.paths.get(index));
        stream.writeInt(encoded.size());
        encoded.writeTo(stream);
      }
      stream.flush();
      file.finishWrite(output);
    } catch (IOException error) {
      // Drops the partial file and keeps the previous one; the error is not passed to the caller.
      file.failWrite(output);
    }
  }
}
