/*
 * Runtime exception that, every time it is constructed, writes its stack trace and the traces of
 * its cause chain to a timestamped log file in the directory from SysSDCardCacheDir.getLogDir.
 * Field initializers run before the constructor body, so exceptionDir and formatter are already
 * set when saveCrashInfo2File is called. The file is written when the exception is created, not
 * when it is thrown, and a failed write is only logged through LogUtil.
 */
package com.tormerix.base.exception;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.SysSDCardCacheDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BwBaseException
  extends RuntimeException
{
  private static final long serialVersionUID = 6180145043550885558L;
  private File exceptionDir = SysSDCardCacheDir.getLogDir();
  private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
  
  public BwBaseException()
  {
    // Every constructor ends with this call and ignores the returned file name.
    saveCrashInfo2File(this);
  }
  
  public BwBaseException(String message)
  {
    super(message);
    saveCrashInfo2File(this);
  }
  
  public BwBaseException(String message, Throwable cause)
  {
    super(message, cause);
    saveCrashInfo2File(this);
  }
  
  public BwBaseException(Throwable cause)
  {
    super(cause);
    saveCrashInfo2File(this);
  }
  
  // Writes the stack trace and all causes to a log file; returns the file name or null on failure.
  private String saveCrashInfo2File(RuntimeException exception)
  {
    StringBuffer buffer = new StringBuffer();
    Object value = new StringWriter();
    PrintWriter printWriter = new PrintWriter((Writer)value);
    exception.printStackTrace(printWriter);
    // The loop has no exit condition; it ends only by returning once cause becomes null, after
    // each cause's trace has been printed into the same writer.
    for (Throwable cause = exception.getCause();; cause = cause.getCause())
    {
      if (cause == null)
      {
        printWriter.close();
        value = ((StringWriter)value).toString();
        buffer.append((String)value);
        try
        {
          long currentTimeMillis = System.currentTimeMillis();
          // The name joins the date to the second with the millisecond clock, as
          // bw-exception-yyyy-MM-dd-HH-mm-ss-millis.log, so two exceptions in the same second
          // still get different files.
          value = "bw-exception-" + this.formatter.format(new Date()) + "-" + currentTimeMillis + ".log";
          File file = new File(this.exceptionDir.getAbsoluteFile() + File.separator + (String)value);
          if (!file.exists()) {
            file.createNewFile();
          }
          if (this.exceptionDir != null)
          {
            FileOutputStream outputStream = new FileOutputStream(file);
            // getBytes encodes with the platform default charset.
            outputStream.write(buffer.toString().getBytes());
            outputStream.close();
          }
          // Only the bare file name is returned, not the full path.
          return (String)value;
        }
        catch (Exception saveException)
        {
          LogUtil.se(getClass(), saveException);
          return null;
        }
      }
      cause.printStackTrace(printWriter);
    }
  }
}
