package polygon;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

/**
 * An FXML screen's controller; whoever opens the screen hands it its stage after loading.
 */
public interface Controller extends Initializable {

    /**
     * Called after FXMLLoader.load, so initialize runs without the stage.
     */
    void setParrentStage(Stage stage);
}
