/*
 * Loads images from assets or the app's files folder into OpenGL ES 1.x textures on the GL10 given
 * at construction. For pictures, deviceType picks an ordered list of filename suffixes; the first
 * file found supplies a stream and a scale, which GetTexture(String) turns into a resize factor.
 * GetTexture(InputStream, float) then decodes the image, resizes it, pads it to powers of two when
 * NPOT textures are unsupported, clamps it to the GL maximum, flips it vertically and uploads it.
 * The result is five ints: texture name, image width and height, and texture width and height.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {
	
	boolean bSupportNpotTexture = false;
	int mMaxTextureSize = 256;
	private Context mContext;
	/**
	 * Parallel arrays indexed by entries of a deviceTypes list: the suffix inserted before the
	 * extension, and the scale reported for files with that suffix.
	 */
	static final String[] deviceTypeSuffixes	= new String[]{"@2x", "-ip5", "", "-ipad", "-ipad@2x"};
	static final int[]deviceTypeScales	        = new int[]{2, 2, 1, 2, 4};
	
	/**
	 * Selects the suffix order in GetPictureAssetStreamAndScale(String); values outside 1 to 4
	 * find no picture.
	 */
	int deviceType = 1;
	Paint paintBmp;
	public TextureManager(Context context, GL10 gl10)
	{
	  paintBmp = new Paint();
		
		mContext = context;
		gl = gl10;
		this.bSupportNpotTexture = this.supportNpotTexture(gl);
		
		int[] max = new int[10];
		// Queried once here, so the constructor must run with this GL context current; max[0] caps
		// both texture sides.
		gl10.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, max, 0);
		mMaxTextureSize = max[0];
		
		mAsset = mContext.getAssets();
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		privateFileFolder = mContext.getFilesDir().getPath();
	}
	
	public void OnSizeChanged(int type)
	{
		deviceType = type;
	}
	public boolean SupportNpotTexture()
	{
		return bSupportNpotTexture;
	}

	AssetManager mAsset ;
	String privateFileFolder;
	public  InputStream GetAssetStream(String strName)
	{
	
		InputStream is = null;
		try
		{
			is = mAsset.open(strName);
		}catch (Exception ex)
		{
		   is = null;
		}
		
		return is;
	}
	
	public Pair<InputStream, Integer> GetPictureAssetStreamAndScale(String szName, int []deviceTypes)
	{
		int nameLength = szName.length() - 4;
	
		String realFileName = szName.substring(0,  nameLength);
		String fileExt = szName.substring(szName.length() - 4, szName.length());
				
		InputStream is = null;
		for (int i = 0; i < deviceTypes.length; i++) 
		{
			String test = realFileName + deviceTypeSuffixes[deviceTypes[i]] + fileExt;
			is = this.GetAssetStream(test);
			if (is != null) 
			{
				return new Pair<InputStream, Integer>(is, deviceTypeScales[deviceTypes[i]]);
			}
		}
		
		for (int i = 0; i < deviceTypes.length; i++)
		{
			String testName = realFileName + deviceTypeSuffixes[deviceTypes[i]] + fileExt;
			File testFile = new File (privateFileFolder + File.separator + testName);
			if (testFile.exists())
			{
				try {
					is = new FileInputStream(testFile);
					return new Pair<InputStream, Integer>(is, deviceTypeScales[deviceTypes[i]]);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	public Pair<InputStream, Integer> GetPictureAssetStreamAndScale(String szName)
	{
		int[] deviceTypes;
		switch(deviceType)
		{
		case 1:
			deviceTypes = new int[]{0, 2};
			return this.GetPictureAssetStreamAndScale(szName, deviceTypes);
		case 2:
			deviceTypes = new int[]{3, 4, 0, 2};
			return this.GetPictureAssetStreamAndScale(szName, deviceTypes);
		case 3:
			deviceTypes = new int[]{1, 0, 2};
			return this.GetPictureAssetStreamAndScale(szName, deviceTypes);
		case 4:   // ipad retina
			deviceTypes = new int[]{4, 3, 0, 2};
			return this.GetPictureAssetStreamAndScale(szName, deviceTypes);
		default:
			return null;	
		}
	}
	
	public int[]  GetTexture(String szName, boolean isPicture)
	{
		// Spaces are stripped from the name before any lookup.
		szName = szName.replace(" ", "");
		
		if (isPicture)
		{
			  Pair<InputStream, Integer> streamAndScale = this.GetPictureAssetStreamAndScale(szName);
			  if (streamAndScale != null)
			  {
			     float sourceScale = 1.0f;
			     if (deviceType == 4)  // iPad retina
			    	sourceScale = 4.0f / streamAndScale.second.intValue(); 
			     else
			        sourceScale = 2.0f / streamAndScale.second.intValue();
			     
			     return GetTexture(streamAndScale.first, sourceScale);
			  }
			  else
				 Log.e("texture, Failed:", szName);
		}
		else
		{
		      InputStream is = GetAssetStream(szName); 
		      if (is != null)
		         return GetTexture(is, 1.0f); 
			  else
				 Log.e("texture, Failed:", szName);
		}
		// When no file is found, the result is all zeros, including texture name 0.
		return new int[5];
	}
	
	public int[] GetTexture (InputStream is, float material_scale) 
	{
		
		Bitmap targetBmp =  BitmapFactory.decodeStream(is,null,decodeOptions);
		try {
			// The stream is closed here, so callers hand over ownership.
			is.close();
		} catch (IOException e) {
		}
		
		int retineHeight = targetBmp.getHeight();
		int retineWidth = targetBmp.getWidth();
		
		int[] texArray = new int[5];
		gl.glGenTextures(1, texArray, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texArray[0]);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		
		// texArray[1] and [2] hold the scaled image size; [3] and [4] hold the allocated texture
		// size, which may be larger.
		int image_width = (int) (retineWidth * material_scale);
		int image_height = (int) (retineHeight * material_scale);
		
		texArray[1] = image_width; 
		texArray[2] = image_height;
		
		int tex_width = image_width;
		int tex_height = image_height;
		
        if (this.bSupportNpotTexture == false)
        {
          // A 300 x 100 image becomes a 512 x 128 texture; with a 256 maximum the width is then
          // clamped to 256, while texArray[1] still reports 300.
          int new_width = 1;
          while (new_width < image_width) 
	          new_width *= 2;
          tex_width = new_width;
          int new_height = 1;
          while (new_height < image_height) 
	          new_height *= 2;
          tex_height = new_height;
        }
        
        if (tex_width > mMaxTextureSize)
        {
        	Log.w("TextureManager, exceed max texture size", "width" + this.mMaxTextureSize);
        	tex_width = this.mMaxTextureSize;
            
        }
        if (tex_height > mMaxTextureSize)
        {
        	Log.w("TextureManager, exceed max texture size", "height" + this.mMaxTextureSize);
        	tex_height = this.mMaxTextureSize;
        }
        
        texArray[3]  = tex_width;
        texArray[4]  = tex_height;
		 
		
         if (material_scale != 1.0f)
         {
            // Resizing happens once here and material_scale is reset to 1, so the canvas below
            // draws at 1:1 instead of scaling a second time.
            Bitmap newBitmap = Bitmap.createScaledBitmap(targetBmp, (int) (targetBmp.getWidth() * material_scale), (int) (targetBmp.getHeight() * material_scale), true);
            targetBmp.recycle();
            material_scale = 1.0f;
            targetBmp = newBitmap;
         }
        
        Bitmap.Config config = targetBmp.getConfig();
		if (config == null)
			config = Bitmap.Config.ARGB_8888;
		
        Bitmap working = Bitmap.createBitmap(tex_width, tex_height, config);
        Canvas canvas = new Canvas(working);
		// Translating down by the image height and mirroring y flips the image vertically into the
		// top rows of the working bitmap, to match OpenGL's bottom-up row order; the rest of the
		// bitmap is padding.
		canvas.translate(0.0f, image_height);
		canvas.scale(material_scale, (-1.0f) * material_scale);
		canvas.drawBitmap(targetBmp, 0, 0, paintBmp);
       
		// Uploads to the texture bound above, as mip level 0.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, working, 0);
		
		return texArray;
		}
	
	GL10 gl;
	BitmapFactory.Options decodeOptions ;
	boolean supportNpotTexture(GL10 gl) {
		
		String strGl = gl.glGetString(GL10.GL_EXTENSIONS);
	    // NPOT support is assumed only when the extension list names this limited-NPOT extension;
	    // otherwise textures are padded to powers of two.
	    if (strGl.contains("GL_APPLE_texture_2D_limited_npot"))
			return true;
	    return false;
	}
	
	boolean IsTextureExist(String name)
	{
	   return false;
	}

}
