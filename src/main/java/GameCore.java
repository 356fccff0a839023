/*
 * Launches the game as a MIDlet: it builds the canvas on first start, attaches an Exit command and
 * a full-screen toggle, and shows the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameCore extends MIDlet implements CommandListener {   

    private Command exitCommand;
    private Command fullScreenCommand;
    private CentiPongCanvas canvas;
    private boolean fullScreen;
    
    public GameCore() {
        super();
        
        exitCommand = new Command("Exit", Command.SCREEN, 1);
        fullScreenCommand = new Command("is Full?", Command.SCREEN, 100);
        
        fullScreen = true;
    }
    
    /**
     * Can run again after a pause; the canvas and its thread are created only on the first call,
     * while the commands and screen mode are applied on each call.
     */
    public void startApp() {
        if (canvas == null) canvas =  new CentiPongCanvas(this);
        canvas.addCommand(exitCommand);
        canvas.addCommand(fullScreenCommand);
        canvas.setCommandListener(this);
        canvas.setFullScreenMode(fullScreen);
        Display.getDisplay(this).setCurrent(canvas);

    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Exit ends the MIDlet; the other command flips full-screen mode on the canvas.
     */
    public void commandAction(Command command, Displayable display) {
	if (command == exitCommand) {
	    destroyApp(false);
	    notifyDestroyed(); 
	}
	if (command == fullScreenCommand) {
	    fullScreen = !fullScreen;
	    canvas.setFullScreenMode(fullScreen);
    	}
    }
}
