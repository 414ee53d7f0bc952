/*
 * Carries an update summary from server to client. The server side counts the tasks and the bytes
 * to send, writes them as one command, and can add one text line per task. The client side reads
 * the same values, reports them, and reads the task lines only when the flag says they were sent.
 */
package li.netcat.smartsync;

import java.io.IOException;
import java.util.List;

class SummaryResponseHandler extends ResponseHandler
{
  private final static String         SUMMARY_CMD                = "summary";
  private final static String         SUMMARY_PARAM_TASKCOUNT    = "task-count";
  private final static String         SUMMARY_PARAM_TRANSFERCOUNT = "transfer-count";
  private final static String         SUMMARY_PARAM_TRANSFERLENGTH = "transfer-length";
  private final static String         SUMMARY_PARAM_TASKLISTFLAG = "task-list-flag";
  
  
  public SummaryResponseHandler()
  {
    super(SUMMARY_CMD);
  }

  
  public void perform(final ServerContext context,
                      final ProtocolOutput out)
  	throws IOException
	{
    List      taskList       = context.getTaskList();
    int       taskCount      = taskList.size();
		int       transferCount  = 0;
		long      transferLength = 0;
		
		// Only tasks with a transfer length of 0 or more count: delete (-1), create 500 and
		// resume-create 300 give three tasks, two transfers and 800 bytes.
		for (int i = 0; i < taskCount; i++)
		{
			Task task = (Task) taskList.get(i);
			
			if (task.isTransferTask())
			{
				transferLength += task.getTransferLength();
				transferCount++;
			}
		}
    
    boolean taskSummaryFlag = context.getTaskSummaryFlag();
    
  	Command summary = new Command(SUMMARY_CMD);
    summary.setParameter(SUMMARY_PARAM_TASKCOUNT, taskCount);
  	summary.setParameter(SUMMARY_PARAM_TRANSFERCOUNT, transferCount);
  	summary.setParameter(SUMMARY_PARAM_TRANSFERLENGTH, transferLength);
    summary.setParameter(SUMMARY_PARAM_TASKLISTFLAG, taskSummaryFlag);
  	out.writeCommand(summary);
  	
    if (taskSummaryFlag)
    {
      for (int i = 0; i < taskCount; i++)
      {
        Task task = (Task) taskList.get(i);
        out.writeLine(task.toString());
      }
    }
	}
  
  
  public void perform(final ClientContext context,
                      final Command command,
                      final ProtocolInput in)
    throws IOException
  {
    int     taskCount      = command.getIntParameter(SUMMARY_PARAM_TASKCOUNT);
  	int     transferCount  = command.getIntParameter(SUMMARY_PARAM_TRANSFERCOUNT);
  	long    transferLength = command.getLongParameter(SUMMARY_PARAM_TRANSFERLENGTH);
    boolean summaryFlag    = command.getBooleanParameter(SUMMARY_PARAM_TASKLISTFLAG);
    
    context.onResponse(transferCount, transferLength);

    if (summaryFlag)
    {
      // Exactly task-count lines are read, which leaves the stream at the start of the next
      // command.
      for (int i = 0; i < taskCount; i++)
      {
        Task task = new Task(in.readLine());
        context.onTaskAnnounce(task);
      }
    }
  }
}
