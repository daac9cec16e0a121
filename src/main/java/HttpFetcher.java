/*
 * Runs one HTTP request at a time on a worker thread and keeps the reply body as a string. fetch
 * waits until no request is busy, builds a GET URL or a POST form body depending on
 * AppLoader.usePost, and starts run on a new thread. run checks the cancelled flag between each
 * blocking step, reads the reply in 16-byte chunks, and closes the connection in its finally
 * block. closeConnection can be called from any thread to cancel: it sets the flag and closes the
 * streams under the connection's lock.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{
  private Thread     worker     = null;
  private String     url;
  private String     body;
  private HttpConnection connection = null;
  private InputStream input      = null;
  private OutputStream output    = null;
  /**
   * Replaced only when a read completes and cleared only by reset, so a cancelled fetch leaves the
   * previous reply in place.
   */
  public String     result;
  private boolean    busy       = false;
  /**
   * Set by closeConnection and checked by run between steps; a cancelled run returns with failed
   * still false.
   */
  private boolean    cancelled  = false;
  public boolean    failed     = false;

  public final boolean isBusy()
  {
    return busy;
  }

  public final boolean isFailed()
  {
    return failed;
  }

  public final void closeConnection()
  {
    cancelled = true;
    if (connection != null)
    {
      try
      {
        synchronized (connection)
        {
          input.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        synchronized (connection)
        {
          connection.close();
        }
      }
      catch (Exception e)
      {
      }
      // The output stream is opened only for POST, so it is only closed in that mode.
      if (AppLoader.usePost)
      {
        try
        {
          synchronized (output)
          {
            output.close();
          }
        }
        catch (Exception e)
        {
        }
        output = null;
      }
    }
    input = null;
    connection = null;
    // busy is cleared here at once, not when the worker thread ends.
    busy = false;
    worker = null;
    System.gc();
  }

  public final void reset()
  {
    closeConnection();
    result = null;
  }

  public final void fetch(String target, String data)
  {
    System.gc();
    // Polls every 50 ms until the previous request is no longer busy.
    while (busy)
    {
      try
      {
        synchronized (this)
        {
          wait(50L);
        }
      }
      catch (Exception e)
      {
      }
    }
    closeConnection();
    busy = true;
    cancelled = false;
    // POST sends b=<data>&v=4 as a form body; GET appends the same pair to the URL as a query.
    if (AppLoader.usePost)
    {
      url = target;
      body = data;
      body += "&v=4";
    }
    else
    {
      url = target + "?b=" + data;
      url += "&v=4";
    }
    if (worker != null)
    {
      try
      {
        worker.join();
      }
      catch (Exception e)
      {
      }
    }
    failed = false;
    worker = new Thread(this);
    worker.start();
  }

  public final void run()
  {
    if (url == null)
    {
      closeConnection();
      failed = true;
      busy = false;
      cancelled = false;
      return;
    }
    if (AppLoader.usePost && body == null)
    {
      closeConnection();
      failed = true;
      busy = false;
      cancelled = false;
      return;
    }
    try
    {
      failed = false;
      // Every cancelled return below passes through finally, which closes the connection and
      // clears busy while failed stays false.
      if (cancelled)
      {
        busy = false;
        return;
      }
      connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
      if (cancelled)
      {
        busy = false;
        return;
      }
      if (AppLoader.usePost)
        connection.setRequestMethod("POST");
      else
        connection.setRequestMethod("GET");
      connection.setRequestProperty("Connection", "close");
      if (AppLoader.usePost)
      {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "b=" + body;
        connection.setRequestProperty("Content-Length", String.valueOf(form.length()));
        output = connection.openOutputStream();
        output.write(form.getBytes(), 0, form.length());
        output.flush();
      }
      if (cancelled)
      {
        busy = false;
        return;
      }
      // Any status other than 200 counts as failure, and no body is read.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK)
      {
        closeConnection();
        failed = true;
        busy = false;
        cancelled = false;
        return;
      }
      if (cancelled)
      {
        busy = false;
        return;
      }
      synchronized (connection)
      {
        input = connection.openInputStream();
      }
      Thread.yield();
      if (cancelled)
      {
        busy = false;
        return;
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Reading 16 bytes at a time keeps the gap between cancellation checks short.
      byte buf[] = new byte[16];
      int read = 0;
      while (read != -1)
      {
        if (cancelled)
        {
          busy = false;
          return;
        }
        int len = input.read(buf, 0, 16);
        if (cancelled)
        {
          busy = false;
          return;
        }
        if (len == -1)
          break;
        read = len;
        baos.write(buf, 0, read);
      }
      if (cancelled)
      {
        busy = false;
        return;
      }
      // Bytes are turned into text with the platform default charset.
      result = baos.toString();
      return;
    }
    catch (Exception e)
    {
      failed = true;
      return;
    }
    finally
    {
      closeConnection();
      worker = null;
      System.gc();
      busy = false;
    }
  }
}
