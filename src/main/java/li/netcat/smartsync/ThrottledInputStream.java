/*
 * Slows reads from a wrapped stream by sleeping after each read in proportion to the bytes read.
 * All other calls pass straight through, and bytes passed over by skip are not counted.
 */
package li.netcat.smartsync;

import java.io.IOException;
import java.io.InputStream;

class ThrottledInputStream extends InputStream
{
  private int         _kbit;
  private InputStream _in;
  private int         _rest;
  

  public ThrottledInputStream(final InputStream in)
  {
    this(in, 128);
  }
  

  public ThrottledInputStream(final InputStream in,
                              final int         kbit)
  {
    if (in == null)
    {
      throw new NullPointerException();
    }
    
    _in   = in;
    _kbit = kbit;
  }
    

  public int available()
    throws IOException
  {
    return _in.available();
  }


  public void close()
    throws IOException
  {
    _in.close();    
  }


  public void mark(final int readLimit)
  {
    _in.mark(readLimit);
  }


  public boolean markSupported()
  {
    return _in.markSupported();
  }


  public int read()
    throws IOException
  {
    int b = _in.read();
    throttle(1);
    
    return b;
  }


  public int read(final byte[] b)
    throws IOException
  {
    int count = _in.read(b);
    throttle(count);
    
    return count;
  }


  public int read(final byte[] b,
                  final int    off,
                  final int    len)
    throws IOException
  {
    int count = _in.read(b, off, len);
    throttle(count);
    
    return count;
  }


  public void reset()
    throws IOException
  {
    _in.reset();
  }


  public long skip(final long n)
    throws IOException
  {
    return _in.skip(n);
  }
  
  
  /**
   * Each whole kbit bytes costs 8 ms of sleep, and the rest below kbit carries over to the next
   * read. With the default 128, a 4096-byte read sleeps 256 ms, which holds reading to roughly
   * 16000 bytes per second. kbit must be positive because it is a divisor.
   */
  private void throttle(final int count)
  {
    _rest += count;
    
    if (_rest > _kbit)
    {
      try
      {
        Thread.sleep(8 * (_rest / _kbit));
      }
      catch (InterruptedException e)
        {}

      _rest = _rest % _kbit;
    }
  }
}
