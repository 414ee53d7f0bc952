/*
 * Builds TransferProgress snapshots from running totals and a stopwatch that can be paused.
 * startTransfer and stopTransfer must alternate, and create is allowed only while a transfer is
 * started.
 */
package li.netcat.smartsync;

class TransferProgressFactory
{
  private int        _totalFiles;
  private int        _completedFiles;
  private long       _totalTraffic;
  private long       _completedTraffic;
  private long       _startTime;
  private long       _elapsTime;
  private boolean    _transferStarted;
  
  
  public TransferProgressFactory(final int  totalFiles,
                                 final long totalTraffic)
  {
    _totalFiles = totalFiles;
    _completedFiles = 0;
    _totalTraffic = totalTraffic;
    _completedTraffic = 0;
  }


  /**
   * The arguments are increments, not totals. Rate is in bits per second: 1000000 bytes over 2000
   * ms gives 4000000, and with 3000000 in total the remaining 2000000 bytes take 4 seconds. Either
   * value is -1 when it cannot be computed.
   */
  public TransferProgress create(final int  completedFiles,
                                 final long transferedTraffic)
  {
    if (!_transferStarted)
    {
      throw new IllegalStateException("Transfer not started");
    }
                                   
    _completedFiles += completedFiles;
    _completedTraffic += transferedTraffic;
    long timeStamp = System.currentTimeMillis();
    long elapsTime = _elapsTime + timeStamp - _startTime;
    long transferRate = (elapsTime > 0 ? _completedTraffic * 8000 / elapsTime : -1);
    int  remaining = (transferRate > 0 && _totalTraffic >= 0 ?
                     (int) ((_totalTraffic - _completedTraffic) * 8 / (transferRate)) : -1);
    
    return new TransferProgress(_totalFiles, _completedFiles, _totalTraffic, _completedTraffic, transferRate, remaining);
  }

  
  public void startTransfer()
  {
    if (_transferStarted)
    {
      throw new IllegalStateException("Transfer already started");
    }
        
    _transferStarted = true;
    _startTime = System.currentTimeMillis();
  }
  
  
  public void stopTransfer()
  {
    if (!_transferStarted)
    {
      throw new IllegalStateException("Transfer already stopped");
    }
    
    _transferStarted = false;
    // Each pause adds the span just run to the elapsed time, so time spent stopped does not lower
    // the rate.
    _elapsTime += System.currentTimeMillis() - _startTime;
  }
}
