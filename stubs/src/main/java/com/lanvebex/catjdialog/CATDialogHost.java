// Stand-in for the dialog framework's host: builds a user dialog from its layout, calls its
// callbacks when the user (a line of standard input) uses a widget, and renders it as text. Its main
// starts a CATServletManager with the given servlet and runs the dialog in a session of it.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * A layout, resources/dialog/&lt;name&gt; of the install tree (CATInstallPath), declares one widget a
 * line, '#' lines aside: "Type Name key=value...", nested by indentation. The first line is the
 * dialog itself, "UserDialog Name class=... [callback=onCreate]"; the others are "Label",
 * "Button", "TextField", "ComboBox", "Table", "TabPage", "WebPartFrame", or "UserDialog" with
 * layout=... for a nested dialog; field= names the dialog's public field the widget goes into,
 * callback= the dialog's method called when the widget is used. A widget's title is the key
 * &lt;path below the dialog&gt;.Title of the dialog's catalog (its layout's name); a dialog's own
 * title is its key Title.
 */
public class CATDialogHost
{
    static final String USAGE = "commands: open <dialog> | tab <tab> | click <button> | select <combo> <index> | "
        + "cell <table> <row> <column> | set <field> [text] | show | quit";

    private final CATSession _session;
    private CATUserDialog _dialog;

    public CATDialogHost(CATSession session)
    {
        _session = session;
    }

    /**
     * Builds the dialog of the layout, and shows it from now on.
     */
    public CATUserDialog open(String layout) throws Exception
    {
        CATSession.setCurrentSession(_session);
        _dialog = build(null, layout, layout);
        return _dialog;
    }

    private CATUserDialog build(CATDialog parent, String name, String layout) throws Exception
    {
        List<String> lines = readLayout(layout);
        String[] root = lines.get(0).trim().split("\\s+");
        CATUserDialog dialog = (CATUserDialog) Class.forName(value(root, "class"))
            .getConstructor(CATDialog.class, String.class).newInstance(parent, name);
        CATMessageCatalog catalog = _session.getMessageCatalog();
        if (parent == null)
            dialog._title = catalog.get(layout, "Title");
        Deque<Object[]> parents = new ArrayDeque<>();
        parents.push(new Object[] { -1, dialog });
        for (String line : lines.subList(1, lines.size())) {
            int indent = line.length() - line.stripLeading().length();
            String[] words = line.trim().split("\\s+");
            while ((Integer) parents.peek()[0] >= indent)
                parents.pop();
            CATDialog container = (CATDialog) parents.peek()[1];
            CATDialog widget = words[0].equals("UserDialog")
                ? build(container, words[1], value(words, "layout"))
                : (CATDialog) Class.forName("com.lanvebex.catjdialog.CAT" + words[0])
                    .getConstructor(CATDialog.class, String.class).newInstance(container, words[1]);
            widget._callback = value(words, "callback");
            widget._title = catalog.get(layout, widget.getPath().substring(dialog.getPath().length() + 1) + ".Title");
            if (value(words, "field") != null)
                dialog.getClass().getField(value(words, "field")).set(dialog, widget);
            parents.push(new Object[] { indent, widget });
        }
        call(dialog, dialog, value(root, "callback"));
        return dialog;
    }

    private List<String> readLayout(String layout) throws Exception
    {
        String paths = _session.getEnv().getValue("CATInstallPath", "");
        for (String path : paths.split(File.pathSeparator)) {
            File file = new File(path, "resources/dialog/" + layout);
            if (file.isFile())
                return Files.readAllLines(file.toPath()).stream()
                    .filter(line -> !line.isBlank() && !line.trim().startsWith("#")).toList();
        }
        throw new FileNotFoundException("no layout resources/dialog/" + layout + " in CATInstallPath " + paths);
    }

    private static String value(String[] words, String key)
    {
        for (String word : words)
            if (word.startsWith(key + "="))
                return word.substring(key.length() + 1);
        return null;
    }

    private static void call(CATUserDialog owner, CATDialog source, String callback) throws Exception
    {
        if (callback == null)
            return;
        try {
            owner.getClass().getMethod(callback, CATDialog.class, CATNotification.class, Object.class)
                .invoke(owner, source, new CATNotification(), null);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Runs one command line; returns the dialog as rendered after it, or a line starting with "!".
     */
    public String execute(String command) throws Exception
    {
        CATSession.setCurrentSession(_session);
        String[] words = command.trim().split("\\s+", 3);
        String name = words.length > 1 ? words[1] : "";
        switch (words[0]) {
        case "open":
            open(name);
            break;
        case "show":
            break;
        case "tab": {
            CATTabPage page = (CATTabPage) find(_dialog, w -> w instanceof CATTabPage
                && w._children.stream().anyMatch(tab -> tab._name.equals(name)));
            if (page == null)
                return "! no tab " + name + "\n";
            page._selection = name;
            call(page.owner(), page, page._callback);
            break;
        }
        case "click": {
            CATButton button = (CATButton) find(_dialog, w -> w instanceof CATButton && w._name.equals(name));
            if (button == null || !button._enabled)
                return "! no enabled button " + name + "\n";
            call(button.owner(), button, button._callback);
            break;
        }
        case "select": {
            CATComboBox combo = (CATComboBox) find(_dialog, w -> w instanceof CATComboBox && w._name.equals(name));
            int index = words.length > 2 ? Integer.parseInt(words[2]) : -1;
            if (combo == null || index < 0 || index >= combo._items.length)
                return "! no item " + index + " in combo " + name + "\n";
            combo._selection = index;
            call(combo.owner(), combo, combo._callback);
            break;
        }
        case "cell": {
            CATTable table = (CATTable) find(_dialog, w -> w instanceof CATTable && w._name.equals(name));
            String[] cell = (words.length > 2 ? words[2] : "").split("\\s+");
            int row = cell.length == 2 ? Integer.parseInt(cell[0]) : -1;
            int column = cell.length == 2 ? Integer.parseInt(cell[1]) : -1;
            if (table != null && table._model != null)
                table.readRows();
            if (table == null || table._model == null || row < 0 || row >= table._keys.length || column < 0
                || column >= table._model.getColumnCount())
                return "! no cell " + row + " " + column + " in table " + name + "\n";
            table._selection = new CATCellSelection(table._keys[row], column);
            call(table.owner(), table, table._callback);
            break;
        }
        case "set": {
            CATTextField field = (CATTextField) find(_dialog, w -> w instanceof CATTextField && w._name.equals(name));
            if (field == null)
                return "! no text field " + name + "\n";
            field._text = words.length > 2 ? words[2] : "";
            break;
        }
        default:
            return "! " + USAGE + "\n";
        }
        return render();
    }

    /**
     * The first widget shown that matches.
     */
    private static CATDialog find(CATDialog widget, Predicate<CATDialog> matches)
    {
        if (matches.test(widget))
            return widget;
        for (CATDialog child : widget.shown()) {
            CATDialog found = find(child, matches);
            if (found != null)
                return found;
        }
        return null;
    }

    public String render()
    {
        StringBuilder out = new StringBuilder();
        _dialog.render(out, "");
        return out.toString();
    }

    /**
     * args: port, context path, servlet class, dialog layout, and an optional environment file.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 4) {
            System.err.println("usage: CATDialogHost <port> <contextPath> <servlet class> <dialog> [environment file]");
            System.exit(2);
        }
        CATServlet servlet = (CATServlet) Class.forName(args[2]).getConstructor().newInstance();
        CATServletManager server = CATServletManager.start(Integer.parseInt(args[0]), args[1], servlet,
            args.length > 4 ? new File(args[4]) : null);
        System.out.println("CATDialogHost: " + args[2] + " listening on http://localhost:" + server.getPort() + args[1]);
        System.out.println(USAGE);
        CATDialogHost host = new CATDialogHost(server.createSession("localhost:" + server.getPort()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = "open " + args[3]; line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (line.isBlank())
                continue;
            System.out.println("> " + line.trim());
            try {
                System.out.print(host.execute(line));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        server.stop();
    }
}
