/*
 * Starts the JavaFX application by loading the main FXML, showing the window and then wiring the
 * services. After the window is shown, it hands the stage to the controller, connects the serial
 * link, registers the refresh and device services as serial listeners, and asks for an update
 * check. On exit it disconnects the serial link and saves the log.
 */
package polygon;

import components.UpdateManager;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Polygon extends Application {
    public static FXMLMainController rootController;
    public static Stage stage;

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLMain.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle("Полігон"+Settings.getVersion());
        Image image = new Image(Settings.class.getResourceAsStream("/images/target.png"));
        stage.getIcons().add(image);
        stage.show();

        // The controller exists only after loader.load(), and the static fields are set only after
        // the window is shown.
        rootController = loader.getController();
        Polygon.stage = stage;
        rootController.setParrentStage(stage);
        SerialService.getInstance().connect();
        SerialService.getInstance().addListener(RefreshService.getInstance());
        SerialService.getInstance().addListener(DeviceService.getInstance());
        UpdateManager.askLoaderForCheckAndDownloadUpdate();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // The log is saved last, after the disconnect.
        SerialService.getInstance().disconnect();
        LogService.save();
    }


    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }
    
}
