/*
 * Parses line-based text into named sections of string key/value pairs held in nested Hashtables,
 * and reads them back as strings or ints. parseLine is fed one line at a time. A key=value line is
 * stored in whichever section the most recent ':' line opened, so a section line has to come
 * before any key line. readStream turns a whole stream into a UTF-8 string that can then be split
 * into lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class IniConfig {
	/**
	 * Maps each section name to its own Hashtable of key strings to value strings.
	 */
	public Hashtable		sections = new Hashtable();
	/**
	 * The section named by the latest ':' line, and its table, which receives the following
	 * key=value lines.
	 */
	private String			currentSection;
	private Hashtable		currentTable;

	public final String getValue( String section, String param )
	{
		Hashtable table;

		if( ( table = (Hashtable)sections.get( section ) ) == null )
			return null;

		return (String)table.get( param );
	}

	/**
	 * Gives 0 when the section or key is absent; Integer.valueOf throws NumberFormatException on a
	 * non-numeric value.
	 */
	public final int getInt( String section, String param )
	{
		String value;

		int result = 0;

		if( ( value = getValue( section, param ) ) != null )
			result = Integer.valueOf( value );

		return result;
	}

	// Lines starting with "//" are comments, ":name" opens a section, "key=value" adds to the current section.
	void parseLine( String line, int start, int end )
	{
		// Lines under two characters are skipped, so a bare ':' never opens a section with an
		// empty name.
		if( end - start < 2 )
			return;

		if( line.charAt( start ) == '/' && line.charAt( start + 1 ) == '/' )
			return;

		switch( line.charAt( start ) )
		{
			case ':':
				String sectionName = line.substring( start + 1, end );
				// Reopening an earlier section reuses its existing table, so its keys merge with
				// the ones stored before.
				if( sectionName.equals( currentSection ) )
					return;

				currentSection = sectionName;
				currentTable = (Hashtable)sections.get( currentSection );
				if( currentTable == null )
				{
					currentTable = new Hashtable();
					sections.put( currentSection, currentTable );
				}
				break;

			default:
				int equalsign;
				// The search from start can find an '=' beyond end, hence the bound check; only
				// the first '=' splits, so "a=b=c" stores key "a" with value "b=c".
				if( ( equalsign = line.indexOf( "=", start ) ) < 0 || equalsign >= end )
					break;

				currentTable.put( line.substring( start, equalsign ), line.substring( equalsign + 1, end ) );
				break;
		}
	}

	static String readStream( InputStream is )
	{
		String stringized = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads until end of stream; any exception during reading or decoding makes the method
			// return null.
			for( int b; ( b = is.read() ) != -1; )
				baos.write( b );

			byte[] data = baos.toByteArray();
			stringized = new String( data, "UTF-8" );
		}
		catch( Exception e ) { }

		return stringized;
	}
}
