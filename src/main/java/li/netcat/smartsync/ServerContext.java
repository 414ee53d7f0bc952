/*
 * Works out, on the server side, how a client's copy must change to match a reference directory.
 * The constructor checks the directory and builds the reference pack from it, and the archive and
 * work packs arrive through their setters. calculateUpdate then derives the keep, create, delete
 * and resume packs, the changed flag and the task list, which the getters return. Those results
 * stay null until calculateUpdate runs, so it must come after the setters and before any result
 * getter.
 */
package li.netcat.smartsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

class ServerContext
{
  private File         _referenceDirectory         = null;
  /**
   * Input packs start as FileSpecPack.EMPTY, so calculateUpdate works with an empty pack for any
   * setter never called.
   */
  private FileSpecPack _referencePack              = FileSpecPack.EMPTY;
  private FileSpecPack _archivePack                = FileSpecPack.EMPTY;
  private FileSpecPack _workPack                   = FileSpecPack.EMPTY;
  private FileSpecPack _keepPack;
  private FileSpecPack _createPack;
  private FileSpecPack _deletePack;
  private FileSpecPack _resumeCreateArchivePack;
  private FileSpecPack _resumeCreateServerPack;
  private FileSpecPack _resumeKeepArchivePack;
  private FileSpecPack _resumeKeepServerPack;
  private List         _taskList;
  private boolean      _hasChanged;
  private boolean      _taskSummaryFlag            = true;
  private boolean      _compressionFlag            = false;

  
  /**
   * Throws IOException when the path is missing or names a plain file, before any pack is built.
   */
  public ServerContext(final String referenceDirectoryPath)
    throws IOException
  {
    _referenceDirectory = new File(referenceDirectoryPath);
    
    if (!_referenceDirectory.exists())
    {
      throw new IOException(new StringBuffer().append("Root directory not found:").append(_referenceDirectory).toString());
    }
    
    if (!_referenceDirectory.isDirectory())
    {
      throw new IOException(new StringBuffer().append("Root directory is not a directory:").append(_referenceDirectory).toString());
    }
    
    _referencePack = new FileSpecPack(_referenceDirectory);
  }
  

  public boolean getTaskSummaryFlag()
  {
    return _taskSummaryFlag;
  }

  
  public void setTaskSummaryFlag(final boolean flag)
  {
    _taskSummaryFlag = flag;
  }
  

  public boolean getCompressionFlag()
  {
    return _compressionFlag;
  }
  

  public void setCompressionFlag(final boolean flag)
  {
    _compressionFlag = flag;
  }
  
  
  public File getReferenceDirectory()
  {
    return _referenceDirectory;
  }
  

  public void setArchivePack(final FileSpecPack archivePack)
  {
    _archivePack = archivePack;
  }


  public void setWorkPack(final FileSpecPack workPack)
  {
    _workPack = workPack;
  }


  public void calculateUpdate()
  	throws IOException
  {
    // The keep pack starts as what intersect leaves shared by reference and archive, minus
    // anything in the work pack.
    _keepPack   = _referencePack.intersect(_archivePack).substract(_workPack);
    
    List sameContent = new ArrayList();
    
    // An archive entry left after both subtractions may still share its full name with a reference
    // entry. When length and checksum also match, that reference entry is kept, so its content is
    // not sent again.
    FileSpec[] specList = _archivePack.substract(_referencePack).substract(_workPack).toArray();

    for (int i = 0; i < specList.length; i++)
    {
      FileSpec archiveSpec   = specList[i];
      FileSpec referenceSpec = _referencePack.get(archiveSpec.getFullName());
  
      if (referenceSpec != null && 
          (referenceSpec.getLength() == archiveSpec.getLength()) && 
          (referenceSpec.getChecksum() == archiveSpec.getChecksum()))
      {
        sameContent.add(referenceSpec);
      }
    }

    if (sameContent.size() > 0)
    {
      _keepPack = _keepPack.add(new FileSpecPack(sameContent));
    }

    // This must follow the keep additions above, or files with unchanged content would be created
    // again.
    _createPack = _referencePack.substract(_keepPack).substract(_workPack);
    _deletePack = _workPack.substract(_referencePack);

    List delArchive = new ArrayList();
    List delServer  = new ArrayList();
    List keepArchive = new ArrayList();
    List keepServer  = new ArrayList();
 
    // Each delete candidate is looked up by full name in both the create and keep packs. A work
    // file whose bytes checksum as a prefix of the server file is resumed instead of being deleted
    // and sent again.
    specList = _deletePack.toArray();
    
    for (int i = 0; i < specList.length; i++)
    {
      FileSpec archiveSpec = specList[i];
      FileSpec serverSpec  = _createPack.get(archiveSpec.getFullName()); 
      
      if (serverSpec != null && isResumable(archiveSpec, serverSpec))
      {
        delArchive.add(archiveSpec);
        delServer.add(serverSpec);
      }
      
      serverSpec = _keepPack.get(archiveSpec.getFullName());
      
      if (serverSpec != null && isResumable(archiveSpec, serverSpec))
      {
        keepArchive.add(archiveSpec);
        keepServer.add(serverSpec);
      }
    }
    
    _resumeCreateArchivePack = new FileSpecPack(delArchive);
    _resumeCreateServerPack  = new FileSpecPack(delServer);
    _resumeKeepArchivePack   = new FileSpecPack(keepArchive);
    _resumeKeepServerPack    = new FileSpecPack(keepServer);

    // Resumed entries leave the delete pack and the matching create or keep pack, so no file is
    // both resumed and deleted or sent whole.
    if (_resumeCreateArchivePack.size() > 0)
    {
      _deletePack = _deletePack.substract(_resumeCreateArchivePack);
      _createPack = _createPack.substract(_resumeCreateServerPack);
    }

    if (_resumeKeepArchivePack.size() > 0)
    {
    	_deletePack = _deletePack.substract(_resumeKeepArchivePack);
    	_keepPack = _keepPack.substract(_resumeKeepServerPack);
    }

    // For example, an empty work pack with the reference equal to the archive gives false, and so
    // does a work pack equal to the reference.
    _hasChanged = ((_workPack.size() != 0 || !_referencePack.equals(_archivePack)) && 
    				       (!_referencePack.equals(_workPack)));

    _taskList = calculateTaskList();
  }
  
  
  /**
   * Builds tasks in a fixed order: deletes, resumed creates, resumed keeps, creates, then keeps.
   * Only the create and resume-create tasks carry a transfer length; the others get -1, which
   * means no transfer.
   */
  private List calculateTaskList()
  {
    FileSpec[]         createSpecs = _createPack.toArray();
    FileSpec[]         resumeCreateSpecs = _resumeCreateArchivePack.toArray();
    FileSpec[]         resumeKeepSpecs = _resumeKeepArchivePack.toArray();
    FileSpec[]         keepSpecs = _keepPack.toArray();
    FileSpec[]         deleteSpecs = _deletePack.toArray();
    int                tasks = deleteSpecs.length + 
                               keepSpecs.length + 
                               resumeCreateSpecs.length +
                               resumeKeepSpecs.length + 
                               createSpecs.length;
    											  
    List taskList = new ArrayList(tasks);
  
    for (int i = 0; i < deleteSpecs.length; i++)
    {
      FileSpec serverSpec = deleteSpecs[i];
      taskList.add(new Task(Task.DELETE_VERB, serverSpec.getFullName()));
    }
          
    for (int i = 0; i < resumeCreateSpecs.length; i++)
    {
      FileSpec deleteSpec = resumeCreateSpecs[i];
      // The length still to send is the full server length minus what the work file holds: a
      // 10000-byte file with 4000 bytes present gives 6000.
      FileSpec createSpec = _referencePack.get(deleteSpec.getFullName());
      taskList.add(new Task(Task.RESUMECREATE_VERB, createSpec.getFullName(), createSpec.getLength() - deleteSpec.getLength()));
    }

    for (int i = 0; i < resumeKeepSpecs.length; i++)
    {
      FileSpec serverSpec = resumeKeepSpecs[i];
      taskList.add(new Task(Task.RESUMEKEEP_VERB, serverSpec.getFullName()));
    }
    
    for (int i = 0; i < createSpecs.length; i++)
    {
      FileSpec serverSpec = createSpecs[i];
      taskList.add(new Task(Task.CREATE_VERB, serverSpec.getFullName(), serverSpec.getLength()));
    }

    for (int i = 0; i < keepSpecs.length; i++)
    {
      FileSpec serverSpec = keepSpecs[i];
      taskList.add(new Task(Task.KEEP_VERB, serverSpec.getFullName()));
    }
    
  	return taskList;
  }
  
  
  /**
   * Checksums the first archiveSpec.getLength() bytes of the server file with the same name using
   * CRC32 and compares the result with archiveSpec's checksum. So true means the client's partial
   * file is a prefix of the server file. A missing or shorter server file returns false without
   * reading.
   */
  private boolean isResumable(final FileSpec archiveSpec,
                              final FileSpec serverSpec)
  	throws IOException
  {
  	File file = new File(_referenceDirectory, archiveSpec.getFullName());
  	
  	if (!file.exists() || file.length() < archiveSpec.getLength())
  	{
  		return false;
  	}
  	
  	long length = archiveSpec.getLength();
  	Checksum checksum = new CRC32();
  	checksum.reset();
  	byte[] buffer = new byte[4096];
  	FileInputStream in = new FileInputStream(file);
  	
  	try
  	{
  		// read may return fewer bytes than asked, so the loop advances by the actual count, and
  		// each request is capped so no byte past length is read.
  		for (long pos = 0; pos < length; )
  		{
  			int count = in.read(buffer, 0, (int) Math.min(length - pos, buffer.length));
  			checksum.update(buffer, 0, count);
  			pos += count;
  		}
  	}
  	finally
  	{
  		in.close();
  	}
  	
  	return checksum.getValue() == archiveSpec.getChecksum();
  }
    

  public FileSpecPack getKeepPack()
  {
    return _keepPack;
  }

  
  public FileSpecPack getCreatePack()
  {
    return _createPack;
  }

  
  public FileSpecPack getDeletePack()
  {
    return _deletePack;
  }

  
  public FileSpecPack getResumeCreateArchivePack()
  {
    return _resumeCreateArchivePack;	
  }
  
  
  public FileSpecPack getResumeCreateServerPack()
  {
    return _resumeCreateServerPack;	
  }


  public FileSpecPack getResumeKeepArchivePack()
  {
    return _resumeKeepArchivePack;	
  }
  
  
  public FileSpecPack getResumeKeepServerPack()
  {
    return _resumeKeepServerPack;	
  }


  public FileSpecPack getServerPack()
  {
    return _referencePack;
  }


  public boolean isUpdateAvailable()
  {
    return _hasChanged;
  }


  public List getTaskList()
  {
  	return _taskList;
	}
}
