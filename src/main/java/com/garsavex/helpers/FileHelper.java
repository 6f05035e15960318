/*
 * Reads properties from the app's assets, and reads or writes one Java-serialised object per file.
 * Failures are logged or printed and show only as a null result or a write that did not happen.
 */
package com.garsavex.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

public class FileHelper
{
	public static Properties loadProperties( Context context, String fileName )
	{
		try
		{
			InputStream is = context.getResources().getAssets().open( fileName );
			Properties myProperties = new Properties();
			myProperties.load( is );
			TwLog.d( FileHelper.class, "The properties are now loaded: " + myProperties );
			return myProperties;
		}
		catch( IOException e )
		{
			TwLog.e( FileHelper.class, "Failed to open property file " + fileName );
			e.printStackTrace();
			// Callers must handle null, returned when the asset is missing or unreadable.
			return null;
		}
	}

	public static Object loadObject( File source )
	{
		Object result = null;

		// A missing file, a read error or an unknown class all give null.
		if( source.exists() )
		{
			ObjectInputStream input = null;
			try
			{
				input = new ObjectInputStream( new FileInputStream( source ) );
				result = input.readObject();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if( input != null )
					{
						input.close();
					}
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public static void writeObject( Object object, File destination )
	{
		if( destination == null || object == null )
		{
			return;
		}

		// An existing destination is removed first; if removal fails, nothing is written and no
		// error is reported.
		if( destination.exists() && !destination.delete() )
		{
			return;
		}

		try
		{
			ObjectOutputStream output = new ObjectOutputStream( new FileOutputStream( destination ) );
			// The ObjectOutputStream constructor has already written the stream header, and this
			// flush pushes it out before the object.
			output.flush();
			output.writeObject( object );
			output.flush();
			output.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}
}
