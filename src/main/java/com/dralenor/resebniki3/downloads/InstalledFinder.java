/*
 * Finds installed solution-book folders, asks the user before deleting one, and turns a book
 * identifier into a readable subject title. findInstalled scans one directory and keeps each
 * subfolder whose name contains any code from the shared subjects array. deleteResebnik shows a
 * Yes/No dialog; Yes removes the book's folder under the external cache directory through
 * deleteDirectory, and No restores the list checkbox. getTiteByIndificator strips digits from an
 * identifier and maps the exact code to a Russian subject name.
 */
package com.dralenor.resebniki3.downloads;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Класс для поиска установленных резебников на устройстве.
 */
public class InstalledFinder {

    /**
     * Subject codes matched as substrings of folder names, so a name like "bellit9" is accepted
     * already at "bel", and "de" accepts any name containing those two letters.
     */
    public static String[] subjects = new String[]{"alg","geo","rus","bel","fiz","him","info","eng","de","mat","bellit","bio","cher","ast","form"};

    /**
     * Находит все установленные резебники.
     * @param path - папка резебников.
     * @return - ArrayList названий папок с резебниками.
     */
    public static List<String> findInstalled(String path) {
        List<String> result = new ArrayList<String>();
        try {
            File file = new File(path);
            // File.listFiles returns null when the path is missing or not a directory; the loop
            // then throws NullPointerException, which the catch below turns into an empty result.
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    boolean isResebnik = false;
                    for (String sub: subjects){
                        // Substring match, for example folder "geo7" contains "geo" and is added;
                        // the first matching code ends the inner loop so a folder is added at most
                        // once.
                        if (f.getName().indexOf(sub) > -1) {
                            isResebnik = true;
                            break;
                        }
                    }
                    if (isResebnik) {
                        result.add(f.getName());
                    }
                }
            }
        }
        catch (NullPointerException e) {
            Log.d("RESEBNIKI FINDER", "CAN'T FIND RESEBNIKI DIRECTORY. NO INSTALLED RESEBNIKS");
        }
        return result;
    }

    /**
     * Удаляет установленный резебник.
     * @param zipResebnik - резебник.
     * @param context - контекст для создания окна.
     * @param checkBox - вид в списке, соответсвующий данному резебнику.
     */
    public static void deleteResebnik(final ZipResebnik zipResebnik, final Context context, final CheckBox checkBox) {
        // The dialog cannot be dismissed by tapping outside, so the user must answer Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Удаление");
        builder.setMessage("Вы хотите удалить решебник?");
        builder.setCancelable(false);
        builder.setPositiveButton("Да",  new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which) {
                // Для тетрадей папка лежит в "tetr" и называется без последнего символа идентификатора
                if (zipResebnik.isTetr()) {
                    // For example identifier "alg7a" gives the folder "tetr/alg7"; an empty
                    // identifier would make substring throw.
                    deleteDirectory(new File(context.getExternalCacheDir().getPath() + "/tetr/" + zipResebnik.getIndificator().substring(0, zipResebnik.getIndificator().length() - 1) + "/"));
                }
                else deleteDirectory(new File(context.getExternalCacheDir().getPath() + "/" + zipResebnik.getIndificator() + "/"));
                dialog.dismiss();
                // Shown whatever deleteDirectory returned.
                Toast.makeText(context, "Удаление завершено!",
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which) {
                // Answering No leaves the book installed, so its checkbox is re-enabled and
                // checked again.
                checkBox.setEnabled(true);
                checkBox.setChecked(true);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes depth first, since File.delete removes only empty directories; results of child
     * deletions are ignored and only the final delete of path is returned, which is false when
     * path never existed.
     */
    public static boolean deleteDirectory(File path) {
        Log.d("resebniki","Deleting " + path);
        if( path.exists() ) {
            File[] files = path.listFiles();
            // listFiles gives null for an existing plain file, so such a path returns true without
            // being deleted.
            if(files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    public static String getTiteByIndificator(String indificator) {
        // Removes every digit, e.g. "alg7" becomes "alg" and "bellit10" becomes "bellit"; a null
        // identifier throws.
        String string = indificator.replaceAll("[\\d]", "");
        // Exact string comparison, unlike the substring test in findInstalled; a code with no case
        // falls through and the digit-stripped string itself is returned.
        switch (string) {
            case "alg":
                string = "Алгебра";
                break;
            case "geo":
                string = "Геометрия";
                break;
            case "rus":
                string = "Русский язык";
                break;
            case "bel":
                string = "Беларуская мова";
                break;
            case "fiz":
                string = "Физика";
                break;
            case "him":
                string = "Химия";
                break;
            case "info":
                string = "Информатика";
                break;
            case "eng":
                string = "Английский";
                break;
            case "de":
                string = "Немецкий";
                break;
            case "mat":
                string = "Математика";
                break;
            case "bellit":
                string = "Беларуская Лiтаратура";
                break;
            case "bio":
                string = "Биология";
                break;
            case "cher":
                string = "Черчение";
                break;
            case "ast":
                string = "Астрономия";
                break;
            case "form":
                string = "Формулы";
                break;
        }
        return string;
    }
}
