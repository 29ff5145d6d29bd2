/*
 * Holds a Properties set and keeps it in the private file GeneralData.txt in the service's
 * storage. save turns the properties into text and overwrites the file. load reads the file and
 * merges its entries into the same Properties object, so the constructor that takes a service must
 * run first to create it. Failures in either direction are printed and swallowed.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public final class AppSettings
{
  /**
   * Static slot for a shared instance; nothing here assigns it.
   */
  public static AppSettings instance = null;
  public Properties properties = null;
  private String fileName;
  
  
  public AppSettings(MobilityService service)
  {
	  properties = new Properties();
	  fileName = "GeneralData.txt";
  }
  
  public AppSettings()
	{
	}
  
  private String propertiesToString()
  {
	  ByteArrayOutputStream out = new ByteArrayOutputStream();
	  try
	  {
	      // Properties.store escapes every character outside printable ASCII, so the UTF-8 decode
	      // here and the default-charset encode in save both keep the text unchanged.
	      this.properties.store(out, "");
	      return out.toString("UTF-8");
	  }
	  catch (UnsupportedEncodingException e)
	  {
	      e.printStackTrace();
	  }
	  catch (IOException e)
	  {
	      e.printStackTrace();
  	  }
	  // Reached only on an I/O failure; save would then write an empty file over the old one.
	  return "";
  }
  
	public final void save(MobilityService service)
    {
	    try
	    {
	      // Private mode replaces the whole file. Errors are only printed, so a failed
	      // save goes unnoticed by callers.
	      FileOutputStream out = service.openFileOutput("GeneralData.txt", Context.MODE_PRIVATE);
	      try
	      {
	        out.write(propertiesToString().getBytes());
	     }
	     finally
	     {
	    	 out.close();
	      }
	    }
	    catch (UnsupportedEncodingException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (FileNotFoundException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    }
    }
 
	public final void load(MobilityService service)
	  {
	    try
	    {
	      FileInputStream in = service.openFileInput("GeneralData.txt");
		      try
		      {
		        // Loading adds to the existing entries: keys in the file replace matching ones,
		        // and the others stay.
		        this.properties.load(in);
		      }
		      catch (Exception e)
		      {
		        e.printStackTrace();
		      }
		      finally
		      {
		        try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		      }
	    } catch (FileNotFoundException e)
	    {
	    e.printStackTrace();
	    }
	        
   }
}
