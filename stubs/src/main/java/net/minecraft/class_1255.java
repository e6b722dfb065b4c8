// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1255<R extends Runnable> implements java.util.concurrent.Executor {
    public boolean method_18854() { return false; }
    public void execute(Runnable a0) { a0.run(); }
    public class_1255() {}
}
