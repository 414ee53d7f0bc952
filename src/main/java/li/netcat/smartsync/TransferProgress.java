/*
 * Holds a fixed snapshot of transfer progress: file counts, traffic totals, rate and estimated
 * time. Remaining files and traffic are derived by subtraction on each call rather than stored.
 */
package li.netcat.smartsync;

public class TransferProgress
{
  private int  _totalFiles;
  private int  _completedFiles;
  private long _totalTraffic;
  private long _completedTraffic;
  private long _transferRate;
  private int  _remainingTime;
  
  
  public TransferProgress(final int  totalFiles,
                          final int  completedFiles,
                          final long totalTraffic,
                          final long completedTraffic,
                          final long transferRate,
                          final int  remainingTime)
  {
    _totalFiles = totalFiles;
    _completedFiles = completedFiles;
    _totalTraffic = totalTraffic;
    _completedTraffic = completedTraffic;
    _transferRate = transferRate;
    _remainingTime = remainingTime;
  }
  
  
  public int getTotalFiles()
  {
    return _totalFiles;
  }


  public int getCompletedFiles()
  {
    return _completedFiles;
  }


  public int getRemainingFiles()
  {
    return _totalFiles - _completedFiles;
  }

  
  public long getTotalTraffic()
  {
    return _totalTraffic;
  }
  
  
  public long getCompletedTraffic()
  {
    return _completedTraffic;
  }
  
  
  public long getRemainingTraffic()
  {
    return _totalTraffic - _completedTraffic;
  }


  /**
   * return transfer rate in bit/s
   */
  public long getTransferRate()
  {
    return _transferRate;
  }
  
  
  /**
   * return estimated time in seconds or -1
   * if no estimation can be made
   */
  public int getRemainingTime()
  {
    return _remainingTime;
  }

  /**
   * Returns the completed share of traffic, so 250 of 1000 gives 0.25. Zero total traffic counts
   * as finished, which also avoids dividing by zero.
   */
  public float getProgress()
  {
    if (_totalTraffic == 0)
    {
      return 1.0f;
    }
    else
    {
      return ((float) _completedTraffic) / _totalTraffic;
    }
  }
}
