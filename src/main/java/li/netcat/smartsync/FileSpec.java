/*
 * Describes one file by its relative name, length, CRC32 and modification time, and converts to
 * and from the line form "name|length|hexcrc|time" used in the protocol. The name is validated at
 * construction: it may not start or end with "/", start with "./" or "../", contain "/../" or
 * "/./", or contain "|". init also splits it into a path ending in "/" and a file name. equals
 * requires all four values to match, and compareTo orders by path, name, length, time and CRC.
 * Since path plus name is the full name, compareTo returns 0 exactly when equals is true.
 */
package li.netcat.smartsync;

class
FileSpec
    implements Comparable
{   private String  _fullName;
    private String  _path;
    private String  _name;
    private long    _length;
    private long    _crc32;
    private long    _lastModified;
    
    
    public
    FileSpec( String archiveFileLine)
    {   int i1 = archiveFileLine.indexOf( "|", 0);
        // A valid name cannot contain "|", so the first bar always ends the name; the time part is
        // everything after the third bar.
        int i2 = archiveFileLine.indexOf( "|", i1 + 1);
        int i3 = archiveFileLine.indexOf( "|", i2 + 1);
        
        if ( ((i1 < 0 ) || (i2 < 0) || (i3 < 0)))
        {   throw new IllegalArgumentException( "incompatible line: " + archiveFileLine);
        }
        
        String  fullName = archiveFileLine.substring( 0, i1);
        String  lengthText = archiveFileLine.substring( i1 + 1, i2);
        String  crc32Text = archiveFileLine.substring( i2 + 1, i3);
        String  lastModText = archiveFileLine.substring( i3 + 1);
        
        // The CRC is parsed as hexadecimal to match Long.toHexString in toString; e.g.
        // "docs/a.txt|12|1f|1000" gives length 12, CRC 31 and time 1000.
        init( fullName, Long.parseLong( lengthText), 
            Long.parseLong( crc32Text, 16), Long.parseLong( lastModText)); 
    }
    
    
    public
    FileSpec( String fullName, long length, long crc32, long lastModTime)
    {   init( fullName, length, crc32, lastModTime); 
    }
    
    
    public String
    getFullName()
    {   return( _fullName);
    }
    
    
    public String
    getName()
    {   return( _name);
    }
    
    
    public String
    getPath()
    {   return( _path);
    }
    
    
    public long
    getLength()
    {   return( _length);
    }
    
    
    public long
    getChecksum()
    {   return( _crc32);
    }
    
    
    public long
    getLastModified()
    {   return( _lastModified);
    }
    
    
    public boolean
    equals( Object a)
    {   FileSpec    o;

        if ( a == this)
        {   return( true);
        }

        if ( !((a == null) || (a.getClass() != getClass())) )
        {   o = (FileSpec)a;

            return( 
                _crc32 == o._crc32 && 
                    _length == o._length &&
                    _lastModified == o._lastModified &&
                    _fullName.equals( o._fullName)
            );
        }
        return( false);
    }
    
    
    public int
    hashCode()
    {   long    h;
        
        // All four values that equals compares feed into the hash, so equal specs hash alike.
        h = _length * 7L + _crc32 + _lastModified * 3L + _fullName.hashCode() * 5;
        
        // Folds the upper 32 bits into the lower ones so that the high parts of the long sum still
        // affect the int result.
        return( (int)(h ^ (h >> 32)));
    }
    
    
    public String
    toString()
    {   StringBuffer    b = new StringBuffer();
        
        b.append( _fullName);
        b.append( "|");
        b.append( Long.toString( _length));
        b.append( "|");
        b.append( Long.toHexString( _crc32));
        b.append( "|");
        b.append( Long.toString( _lastModified));
        
        return( b.toString());
    }
    
    
    public int
    compareTo( Object other)
    {   int         i;
        // Throws ClassCastException for any argument that is not a FileSpec.
        FileSpec    o = (FileSpec)other;
        
        // Comparing the path before the name keeps all files of one directory together when
        // sorted.
        i = _path.compareTo( o._path);
        if ( i != 0)
        {   return( i);
        }
        
        i = _name.compareTo( o._name);
        if ( i != 0)
        {   return( i);
        }
        
        if ( _length < o._length)
        {   return( -1);
        }   else if ( _length > o._length)
        {   return( 1);
        }
        
        if ( _lastModified < o._lastModified)
        {   return( -1);
        }   else if ( _lastModified > o._lastModified)
        {   return( 1);
        }
        
        if ( _crc32 < o._crc32)
        {   return( -1);
        }   else if ( _crc32 > o._crc32)
        {   return( 1);
        }
        
        return( 0);
    }


    //------------------------------------------------------------------------------------------------------
    
    private void
    init( String fullName, long length, long crc32, long lastModTime) 
    {   if ( ((fullName.startsWith( "/")) || (fullName.endsWith( "/")) ||
            (fullName.startsWith( "./") || (fullName.startsWith( "../")) ||
            (fullName.indexOf( "/../") >= 0) || 
            (fullName.indexOf( "/./") >= 0) || (fullName.indexOf( "|") >= 0))))
        {   throw new IllegalArgumentException( "bad file name:" + fullName);
        }
        // A negative length is rejected; the CRC and time are taken without checks.
        if ( length < 0)
        {   throw new IllegalArgumentException( "length must be >= 0" + 
                ", illegal value:" + length);
        }
        _fullName = fullName;
        
        // lastIndexOf returns -1 when there is no slash, so i is 0; for "a/b/c.txt" i is 4, giving
        // path "a/b/" and name "c.txt".
        int i = _fullName.lastIndexOf( "/") + 1;
        
        if ( i > 0)
        {   _path = _fullName.substring( 0, i);
            _name = _fullName.substring( i);
        }   else
        {   _path = "";
            _name = _fullName;
        }
        
        _length = length;
        _crc32 = crc32;
        _lastModified = lastModTime;
    }
}
