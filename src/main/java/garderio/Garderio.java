package garderio;

/**
 * Names the application. Its package is the node under which MainWindow keeps its preferences.
 */
public class Garderio {
}
