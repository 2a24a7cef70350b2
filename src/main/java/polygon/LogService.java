package polygon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Log sink used across the app. Each entry is timestamped, kept in memory, printed to stdout, and
 * appended to the text area if one has been set.
 */
public class LogService {

  private final static LogService INSTANCE = new LogService();
  private final ArrayList<String> logStrings = new ArrayList<>();
  private TextArea textAreaLog;

  private LogService() {

  }

  public static void setOutput(TextArea textAreaLog) {
    LogService.INSTANCE.textAreaLog = textAreaLog;
  }

  public static void write(String str) {
    INSTANCE._write(str);
  }

  public static void writeComRequest(String str) {
    INSTANCE._write("COM_SEND: " + str);
  }

  public static void writeComAnswer(String str) {
    INSTANCE._write("COM_RESV: " + str);
  }

  public static void writeComState(String str) {
    INSTANCE._write("COM_STAT: " + str);
  }

  public static void writeDeviceUpdate(String str) {
    INSTANCE._write("DEV_UPD : " + str);
  }

  public static void writeDeviceConfirm(String str) {
    INSTANCE._write("DEV_ADR : " + str);
  }

  public static void writeDeviceAdd(String str) {
    INSTANCE._write("DEV_ADD : " + str);
  }

  public static void writeDeviceDel(String str) {
    INSTANCE._write("DEV_DEL : " + str);
  }

  public static void save() {
    // Nothing is written if no lines were logged.
    if(INSTANCE.logStrings.isEmpty()) {
        return;
    }
    
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH_mm_ss");
    LocalDateTime now = LocalDateTime.now();

    
    File logsDir = new File("logs");
    // The logs folder is never created here; if it is missing, the log is dropped.
    if(!logsDir.exists()) {
        return;
        
    }
    
    // The file name follows the pattern LOG_yyyy.MM.dd-HH_mm_ss.txt, placed in the logs folder.
    File f = new File(logsDir.getAbsolutePath() + File.separator + "LOG_" + dtf.format(now) + ".txt");
    try {
        Files.write(f.toPath(), INSTANCE.logStrings);
    } catch (IOException ex) {
    }
  }

  private void _write(String str) {
    // Both recording and appending happen on the FX thread, so the list and the text area are only
    // changed there; a call made on that thread records at once, so a save that follows has it.
    // The timestamp is taken when the task runs, not when write is called.
    Runnable record = () -> {
      DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
      LocalDateTime now = LocalDateTime.now();

      String fullStr = dtf.format(now) + " " + str;
      
      logStrings.add(fullStr);
      System.out.println(fullStr);
      if (textAreaLog != null) {
        textAreaLog.appendText(fullStr + "\n");
      }
    };
    if (Platform.isFxApplicationThread()) {
      record.run();
    } else {
      Platform.runLater(record);
    }

  }
}
