/*
 * Describes one step of an update: a verb, a slash-separated full name split into path and name,
 * and a transfer length where -1 means no data is sent. toString writes a task as a
 * verb|fullName|length line and the one-string constructor reads it back, which is how task lists
 * travel as text.
 */
package li.netcat.smartsync;

public class Task
{
  public final static String KEEP_VERB         = "keep";
  public final static String RESUMEKEEP_VERB   = "resume-keep";
  public final static String CREATE_VERB       = "create";
  public final static String RESUMECREATE_VERB = "resume-create";
  public final static String DELETE_VERB       = "delete";

  private String _verb;
  private String _path;
  private String _name;
  private String _fullName;
  private long   _transferLength;


  Task(final String line)
  {
    int mid = 0;

    // The verb ends at the first bar and the length begins after the last one, so the name may
    // itself contain bars: "create|a|b.txt|42" gives verb create, name "a|b.txt" and length 42. A
    // line with fewer than two bars throws IllegalArgumentException, and a non-numeric tail throws
    // NumberFormatException.
    if ((mid = line.indexOf("|")) >= 0 && line.indexOf("|", mid + 1) >= 0)
    {
      int end = line.lastIndexOf("|");
      init(line.substring(0, mid), line.substring(mid + 1, end), Long.parseLong(line.substring(end + 1)));
    }
    else
    {
      throw new IllegalArgumentException(new StringBuffer().append("incompatible line: ").append(line).toString());
    }
  }


  Task(final String verb,
       final String fullName,
       final long   transferLength)
  {
    init(verb, fullName, transferLength);
  }


  Task(final String verb,
       final String fullName)
  {
    init(verb, fullName, -1);
  }

  
  public String getVerb()
  {
  	return _verb;
	}
  

  public String getPath()
  {
    return _path;
  }
  

  public String getName()
  {
    return _name;
  }
  
  
  public String getFullName()
  {
    return _fullName;
  }


  public long getTransferLength()
  {
    return _transferLength;
  }
  

  public boolean isTransferTask()
  {
    return _transferLength >= 0;
  }


  public boolean equals(final Object other)
  {
    if (other == this)
    {
      return true;
    }
    
    // Only objects of exactly the same class can be equal; path and name are skipped because both
    // derive from the full name.
    if (other != null && other.getClass() == getClass())
    {
      Task that = (Task) other;
      
      return _transferLength == that._transferLength && _fullName.equals(that._fullName) && _verb.equals(that._verb);
    }
    
    return false;
  }


  public int hashCode()
  {
    return (int) (_transferLength * 7 + _verb.hashCode() + _fullName.hashCode() * 5);
  }
  

  public String toString()
  {
    StringBuffer line = new StringBuffer();
    line.append(_verb).append("|").append(_fullName).append("|").append(Long.toString(_transferLength));

    return line.toString();
  }
  
  
  private void init(final String verb,
                    final String fullName,
                    final long   transferLength)
  {
    if (verb == null || fullName == null)
    {
      throw new NullPointerException();
    }
    
    if (transferLength < -1)
    {
      throw new IllegalArgumentException(new StringBuffer().append("transfer length must be >= -1, illegal value:").append(transferLength).toString());
    }
      
    _verb           = verb;
    _fullName       = fullName;
    _transferLength = transferLength;
    
    // "docs/readme.txt" gives path "docs/", keeping the slash, and name "readme.txt". Without a
    // slash the path is empty.
    int mid = fullName.lastIndexOf("/") + 1;
    
    if (mid > 0)
    {
      _path = fullName.substring(0, mid); 
      _name = fullName.substring(mid);
    }
    else
    {
      _path = "";
      _name = fullName;
    }
  }
}
