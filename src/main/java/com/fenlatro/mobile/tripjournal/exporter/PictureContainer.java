package com.fenlatro.mobile.tripjournal.exporter;

import com.fenlatro.mobile.tripjournal.model.Picture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A wrapper class to be used as a method parameter when the picture's
 * .JPG data is sent to the client associated with a plugin.
 * Note: a caller method must invoke cleanup() sometime before
 * its references are set to null.
 *
 */
public class PictureContainer {
	private Picture picture;
	private byte[] data;
	private InputStream pictureInputStream;
	private int pictureSize;
	private File photoFile;
	
	/**
	 * The stream is opened at once and a failure is rethrown as IllegalArgumentException.
	 * photoFile is not set here and needs setPhotoFile.
	 */
	public PictureContainer(Picture picture, File lFile){
		this.picture = picture;
		try{
			pictureInputStream = new FileInputStream(lFile);
			// The length is cast to int, so it is exact only for files below 2 GiB.
			pictureSize = (int)lFile.length();
		}catch(Exception e){
			throw new IllegalArgumentException("Can not find target file",e);
		}
	}
	
	public PictureContainer(Picture picture, byte[] data){
		this.picture = picture; 
		this.data = data;
		// A null array throws here.
		pictureSize = data.length;
	}
	
	/**
	 * Return the picture's .JPG data as an InputStream. 
	 * @return
	 * 			- the picture's .JPG data as an InputStream.
	 */
	public InputStream getPictureInputStream() {
		// The stream is created once and reused. A second reader continues from wherever the first
		// one stopped.
		if(pictureInputStream==null){
			if(data==null){
				throw new IllegalArgumentException("Either the data or input stream need to not be NULL.");
			}else{
				pictureInputStream = new ByteArrayInputStream(data);
			}
		}
		return pictureInputStream;
	}
	
	/**
	 * Return the picture data
	 * 
	 * @return
	 * 			- a byte array representing the JPG picture
	 */
	public byte[] getData() {
		// Reads the stream to its end and caches the bytes, so afterwards the stream returned by
		// getPictureInputStream is used up. If reading fails, data stays null and null is
		// returned.
		if(data == null && pictureInputStream!=null){
			try{
				data = IOUtils.toByteArray(pictureInputStream);
			}catch(Exception e){
				//Eat the exception
			}
		}
		return data;
	}
	
	/**
	 * Return the size of the picture's image
	 * @return
	 * 			- the size of the picture's image
	 */
	public int getPictureSize(){
		return pictureSize;
	}
	
	/**
	 * Return the associated picture
	 * @return
	 * 			- the associated picture
	 */
	public Picture getPicture(){
		return picture;
	}
	
	/**
	 * Cleanup of the data not needed anymore
	 */
	public void cleanup(){
		if(data!=null){
			data = null;
		}
		if(pictureInputStream!=null){
			try {
				pictureInputStream.close();
			}catch(Exception e){
				//Eat the exception
			}
			pictureInputStream = null;
		}
		// picture is set to null next, so a second call to cleanup throws here. Call it only once.
		picture.setData(null);
		picture = null;
	}

	/**
	 * Return the file of the photo
	 * @return
	 * 			- a File object which represents the photo being exported
	 */
	public File getPhotoFile() {
		return photoFile;
	}

	/**
	 * Set the file of the picture
	 * @param photoFile
	 * 			- a File object which represents the photo being exported
	 */
	public void setPhotoFile(File photoFile) {
		this.photoFile = photoFile;
	}
	
	
	
}
