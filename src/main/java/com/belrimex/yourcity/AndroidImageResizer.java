package com.belrimex.yourcity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.glutils.ETC1;
import com.belrimex.yourcity.utils.ImageResizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An image resizer that uses android BitmapFactory to decode the images.
 */
public class AndroidImageResizer implements ImageResizer {

  /**
   * Unreadable input writes nothing and does not throw.
   */
  @Override
  public void resize(FileHandle in, FileHandle out, int targetModelDim) {
    Bitmap bitmap = decodeFile(in.file(), targetModelDim);
    if(bitmap != null) {
      // Encode to PNG in memory so the bitmap can be loaded into a Pixmap
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
      // Only the PNG bytes are used after this, so the bitmap can be freed early.
      bitmap.recycle();
      byte[] byteArr = baos.toByteArray();
      Pixmap pixmap = new Pixmap(byteArr, 0, byteArr.length);
      // The output format comes from the extension: png, cim or etc1. Any other extension throws.
      if(out.extension().equals("png")) {
        PixmapIO.writePNG(out, pixmap);
      } else if(out.extension().equals("cim")) {
        PixmapIO.writeCIM(out, pixmap);
      } else if(out.extension().equals("etc1")) {
        ETC1.encodeImagePKM(pixmap).write(out);
      } else {
        throw new IllegalArgumentException("Invalid texture format");
      }
      pixmap.dispose();
    }
  }

  /**
   * Decodes the image and scales it to size x size.
   * 
   * @param f
   * @param size
   * @return null if the image could not be opened
   */
  private static Bitmap decodeFile(File f, int size) {
    try {
      // Decode image size
      BitmapFactory.Options o = new BitmapFactory.Options();
      // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
      o.inJustDecodeBounds = true;
      FileInputStream fis = new FileInputStream(f);
      BitmapFactory.decodeStream(fis, null, o);
      fis.close();

      // Find the correct scale value. It should be the power of 2.
      int scale = 1;
      // Keeps both sides at least size after sampling. For 1000x800 and size 256: at scale 1, 500
      // and 400 are both >= 256, so scale becomes 2. At scale 2, 250 < 256 stops the loop, and the
      // image decodes at 500x400.
      while(o.outWidth / scale / 2 >= size && o.outHeight / scale / 2 >= size) {
        scale *= 2;
      }

      // Decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      fis = new FileInputStream(f);
      Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
      fis.close();
      if(bitmap == null) {
        return null;
      }

      // Scale to the requested size and free the intermediate bitmap
      Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
      // createScaledBitmap can return the same instance, and recycling it then would free the
      // result.
      if(newBitmap != bitmap) {
        bitmap.recycle();
      }
      return newBitmap;
    } catch(FileNotFoundException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
