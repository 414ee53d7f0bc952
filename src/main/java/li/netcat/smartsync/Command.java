/*
 * Holds one protocol command: a non-empty verb plus string parameters keyed by name. Typed setters
 * store decimal text or "true"/"false", and the typed getters parse that text back. A parameter
 * that is absent raises ProtocolMismatchException, which a handler hits when the other side sent a
 * different command layout. DONE is one shared instance that rejects parameter changes.
 */
package li.netcat.smartsync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//-----------------------------------------------------------------------------------
class 
Command
{   private static class
    DoneCommand
        extends Command
    {   public
        DoneCommand()
        {   super( "done");
        }

        /**
         * The typed setters all delegate to this string version, so every setter on DONE throws;
         * sharing one instance is possible only because it stays empty.
         */
        public void
        setParameter( String key, String value)
        {   throw new RuntimeException( "The done command is immutable.");
        }
    }

    public static Command DONE = new DoneCommand();

    //-----------------------------------------------------------------------------------

    private String  _verb;
    private Map     _map = new HashMap();
    
    public
    Command( String verb)
    {   if ( ((verb == null) || (verb.length() == 0)))
        {   throw new IllegalArgumentException( "Illegal command verb:" + verb);
        }
        _verb = verb;
    }
    
    
    public String
    getVerb()
    {   return( _verb);
    }
   
    
    public String
    getParameter( String key)
    {   String  ret = (String)_map.get( key);
        
        // An absent key is a protocol error rather than a null result, so callers need no null
        // checks.
        if ( ret == null)
        {   throw new ProtocolMismatchException( "Paramerer " + key + " expected");
        }
        return( ret);
    }
    
    
    /**
     * Non-numeric text raises NumberFormatException here, not ProtocolMismatchException.
     */
    public int
    getIntParameter( String key)
    {   return( Integer.parseInt( getParameter( key)));
    }
    
    
    public long
    getLongParameter( String key)
    {   return( Long.parseLong( getParameter( key)));
    }
    
    
    public boolean
    getBooleanParameter( String key)
    {   String  s = getParameter( key);
        
        // Only the exact lowercase texts written by setParameter are accepted; "TRUE" or "1" are
        // rejected.
        if ( s.equals( "true"))
        {   return( true);
        }
        if ( s.equals( "false"))
        {   return( false);
        }
        throw new ProtocolMismatchException( "Bad boolean format:" + s);
    }

    
    public void
    setParameter( String key, String value)
    {   if ( ((key == null) || (value == null)))
        {   throw new NullPointerException();
        }
        _map.put( key, value);
    }
    
    
    public void
    setParameter( String key, int i)
    {   setParameter( key, Integer.toString(i));
    }
    
    
    public void
    setParameter( String key, long n)
    {   setParameter( key, Long.toString(n));
    }
    
    
    public void
    setParameter( String key, boolean b)
    {   setParameter( key, b ? "true" : "false");
    }
    
    
    public Iterator
    getParameterNames()
    {   return( _map.keySet().iterator());
    }
}
