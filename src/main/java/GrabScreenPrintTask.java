/**
 * Prints the rendered timing summary that the frame task's timed steps fill, and toString names
 * that action.
 */
class GrabScreenPrintTask implements Runnable {
    final main.GrabScreen grabScreen;

    GrabScreenPrintTask(main.GrabScreen grabScreen) {
        this.grabScreen = grabScreen;
    }

    @Override
    public void run() {
        try {
            main.print(grabScreen.timings.render());
        } catch (Exception e) {
            throw main.rethrow(e);
        }
    }

    @Override
    public String toString() {
        return "print(timings.render());";
    }
}
