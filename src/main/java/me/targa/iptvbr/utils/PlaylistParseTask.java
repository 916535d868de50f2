/*
 * Parses playlist text on a background thread into channels, categories and subcategories, stores
 * them with Sugar ORM under one playlist id, and reports the top-level categories to the launching
 * context. doInBackground hands the text and the id to parsePlaylist. parsePlaylist first deletes
 * that playlist's old channels and categories, reads optional playlist-level header attributes,
 * then walks each matched entry and counts channels per category and subcategory. Progress goes to
 * a TextView, and channels are saved in batches. onPostExecute or onCancelled then calls back into
 * the context, which must implement CategoryCallback.
 */
package me.targa.iptvbr.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.targa.iptvbr.R;
import me.targa.iptvbr.model.Category;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;

/**
 * The input strings are the playlist text and the playlist id as a decimal string, progress is the
 * running entry counter, and the result is the top-level category list.
 */
public class PlaylistParseTask extends AsyncTask<String, Integer, List<Category>> {

    private final TextView channelCountView;
    private final CategoryCallback callback;
    /**
     * Written onto the playlist only after a parse that finishes uncancelled with at least one
     * category.
     */
    private final String checksum;
    /**
     * Loaded at the start of parsePlaylist and read again by onCancelled to reset the channel
     * count.
     */
    private Playlist playlist;
    private Context context;

    public PlaylistParseTask(Context context, TextView channelCountView, String checksum) {
        this.context = context;
        // The cast requires the context to implement CategoryCallback; otherwise construction
        // fails with a ClassCastException.
        this.callback = (CategoryCallback) context;
        this.channelCountView = channelCountView;
        this.checksum = checksum;
    }

    /**
     * Turns bracket markup into HTML, case-insensitively. For example, "[B]News[/B] [COLOR
     * red]HD[/COLOR] [X]" becomes "<strong>News</strong> <font color='red'>HD</font> " because the
     * trailing unknown tag is stripped.
     */
    private static String formatTags(String string) {
        // Kept in this order, so the known tags are converted before any other tag is stripped.
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("(?i)\\[b\\](.+?)\\[/b\\]", "<strong>$1</strong>"); //bold
        tags.put("(?i)\\[I\\](.+?)\\[/I\\]", "<i>$1</i>"); //italic
        tags.put("(?i)\\[U\\](.+?)\\[/U\\]", "<u>$1</u>"); //underline
        // The single character after COLOR is the separator, so "[COLOR red]" yields the colour
        // "red".
        tags.put("(?i)\\[COLOR.(.+?)\\](.+?)\\[/COLOR\\]", "<font color='$1'>$2</font>"); // color
        // This rule must stay last, or it would remove the known tags before they are converted.
        tags.put("\\[(.+?)\\]", ""); //unknown, strip tag

        for (Map.Entry<String, String> entry : tags.entrySet()) {
            string = string.replaceAll(entry.getKey(), entry.getValue());
        }

        return string;
    }

    /**
     * Scans the list in order and returns the first entry whose name matches and, when a parent is
     * given, whose parent matches too. With no match it returns a fresh Category that is in no
     * list, so setting counts on it changes nothing that gets saved.
     */
    private Category findCategory(List<Category> channelCategories, String categoryName, String parentCategory) {
        for (Category cc : channelCategories) {
            if (cc.getName().equals(categoryName) && parentCategory != null && cc.getParentCategory().equals(parentCategory)
                    || cc.getName().equals(categoryName) && parentCategory == null) {

                return cc;
            }
        }

        return new Category();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * Runs on the UI thread through onProgressUpdate; values[0] is the entry counter passed to
     * publishProgress.
     */
    protected void updateProgress(Integer... values) {
        channelCountView.setText("Channels found:\n " + values[0]);
    }

    @Override
    protected List<Category> doInBackground(String... strings) {
        return parsePlaylist(strings);
    }

    @Override
    protected void onPostExecute(List<Category> channelCategories) {
        notifyCategories(channelCategories);
    }

    /**
     * strings[0] is the playlist text and strings[1] the numeric playlist id, which is reused as
     * the list id of every channel and category created here.
     */
    protected List<Category> parsePlaylist(String... strings) {
        int channelCount = 0;
        String data = strings[0];
        long chNumber = 0;
        this.playlist = Playlist.findById(Playlist.class, Long.valueOf(strings[1]));
        // Old rows are deleted before parsing starts. If a later run is cancelled or fails, the
        // only channels kept are those from batches already saved.
        Channel.deleteAll(Channel.class, "list_iD = ?", strings[1]);
        Category.deleteAll(Category.class, "list_iD = ?", strings[1]);

        List<Channel> channels = new ArrayList<>();
        List<Category> channelCategories = new ArrayList<>();
        List<Category> subCategories = new ArrayList<>();

        try {
            // DOTALL lets the pattern span line breaks. The whole text must match it, or nothing
            // is parsed and an empty list is returned.
            Pattern extinf = Pattern.compile(context.getString(R.string.extinf), Pattern.DOTALL);

            Matcher m = extinf.matcher(data);
            if (m.matches()) {
                String currentCategoryName = "";
                String currentSubCategoryName = "";
                String chTitle;
                String chLogo;
                String chURL;
                String chCategory;
                String chSubCategory;
                String chId;

                // Set from the category's position in filterCats insertion order; for example, the
                // second distinct category seen gets index 1.
                Integer categoryID = 1; //the category ID that channels will use

                // Keys are category names in first-seen order; values are the subcategory names
                // seen under each. The map serves both to detect repeats and to derive categoryID.
                LinkedHashMap<String, ArrayList<String>> filterCats = new LinkedHashMap<>();

                Pattern firstLine = Pattern.compile(context.getString(R.string.first_line));
                // m is reused. From here it steps through entries with find(): group 1 holds the
                // entry's info text and group 3 its URL.
                m = firstLine.matcher(data);

                Pattern replaylistv = Pattern.compile(context.getString(R.string.replaylistv), Pattern.CASE_INSENSITIVE);
                Matcher playlistv = replaylistv.matcher(data);

                // Each header attribute is tested with matches() against the whole header group,
                // so a value is taken only when its pattern covers that entire group.
                if (playlistv.find()) {
                    Pattern replogo = Pattern.compile(context.getString(R.string.pltvlogo), Pattern.CASE_INSENSITIVE);
                    Matcher pltvlogo = replogo.matcher(playlistv.group(1));

                    Pattern replauthor = Pattern.compile(context.getString(R.string.pltvauthor), Pattern.CASE_INSENSITIVE);
                    Matcher pltvauthor = replauthor.matcher(playlistv.group(1));

                    Pattern replsite = Pattern.compile(context.getString(R.string.pltvsite), Pattern.CASE_INSENSITIVE);
                    Matcher pltvsite = replsite.matcher(playlistv.group(1));

                    Pattern replemail = Pattern.compile(context.getString(R.string.pltvemail), Pattern.CASE_INSENSITIVE);
                    Matcher pltvemail = replemail.matcher(playlistv.group(1));

                    Pattern replphone = Pattern.compile(context.getString(R.string.pltvphone), Pattern.CASE_INSENSITIVE);
                    Matcher pltvphone = replphone.matcher(playlistv.group(1));

                    Pattern replname = Pattern.compile(context.getString(R.string.pltvname), Pattern.CASE_INSENSITIVE);
                    Matcher pltvname = replname.matcher(playlistv.group(1));

                    Pattern repldescription = Pattern.compile(context.getString(R.string.pltvdescription), Pattern.CASE_INSENSITIVE);
                    Matcher pltvdescription = repldescription.matcher(playlistv.group(1));

                    Pattern replcover = Pattern.compile(context.getString(R.string.pltvcover), Pattern.CASE_INSENSITIVE);
                    Matcher pltvcover = replcover.matcher(playlistv.group(1));

                    Pattern replepg = Pattern.compile(context.getString(R.string.pltvepg), Pattern.CASE_INSENSITIVE);
                    Matcher pltvepg = replepg.matcher(playlistv.group(1));

                    if (pltvlogo.matches()) {
                        playlist.setLogo(pltvlogo.group(1).trim());
                    }
                    if (pltvauthor.matches()) {
                        playlist.setInfo_author(pltvauthor.group(1).trim());
                    }
                    if (pltvsite.matches()) {
                        playlist.setInfo_site(pltvsite.group(1).trim());
                    }
                    if (pltvemail.matches()) {
                        playlist.setInfo_email(pltvemail.group(1).trim());
                    }
                    if (pltvphone.matches()) {
                        playlist.setInfo_phone(pltvphone.group(1).trim());
                    }
                    if (pltvdescription.matches()) {
                        playlist.setInfo_description(pltvdescription.group(1).trim());
                    }
                    if (pltvcover.matches()) {
                        playlist.setCover(pltvcover.group(1).trim());
                    }
                    if (pltvepg.matches()) {
                        playlist.setEpg(pltvepg.group(1).trim());
                    }
                    if (pltvname.matches()) {
                        playlist.setInfo_name(pltvname.group(1).trim());
                        // info_name is always overwritten, but the display name is filled from the
                        // header only when the playlist has none yet.
                        if (TextUtils.isEmpty(playlist.getName())) {
                            playlist.setName(pltvname.group(1));
                        }
                    }
                }

                int categoryCount = 0;
                int subCategoryCount = 0;
                Boolean hasSubCategory = false;
                while (m.find()) {
                    // Checked once per entry. After cancelling, the final save is skipped, but
                    // batches that were already saved remain.
                    if (isCancelled()) {
                        break;
                    }

                    // Counts every matched entry, including those skipped later for an empty or
                    // "#" URL. This counter, not channelCount, drives progress updates and batch
                    // saves.
                    chNumber++;
                    Pattern group = Pattern.compile(context.getString(R.string.group), Pattern.CASE_INSENSITIVE);
                    Matcher chGroup = group.matcher(m.group(1)); //category

                    Pattern subgroup = Pattern.compile(context.getString(R.string.subgroup), Pattern.CASE_INSENSITIVE);
                    Matcher chSubgroup = subgroup.matcher(m.group(1)); //subcategory

                    Pattern adult = Pattern.compile(context.getString(R.string.adult), Pattern.CASE_INSENSITIVE);
                    Matcher chIsAdult = adult.matcher(m.group(1));

                    Pattern logo = Pattern.compile(context.getString(R.string.logo), Pattern.CASE_INSENSITIVE);
                    Matcher chLogos = logo.matcher(m.group(1));

                    Pattern channel_id = Pattern.compile(context.getString(R.string.id), Pattern.CASE_INSENSITIVE);
                    Matcher chIds = channel_id.matcher(m.group(1));

                    // The title is the text after the last comma of the info part; for example,
                    // "a,b,[B]Title[/B]" gives "<strong>Title</strong>".
                    String[] chInfo = m.group(1).split(",");
                    chTitle = formatTags(chInfo[chInfo.length - 1].trim());

                    chURL = m.group(3).trim();
                    // Only the prefix is removed; the rest of the URL is kept as the stream
                    // address.
                    if (chURL.startsWith("rtmp://$OPT:rtmp-raw=")) {
                        chURL = chURL.replaceFirst(Pattern.quote("rtmp://$OPT:rtmp-raw="), "");
                    }

                    if (chGroup.matches()) {
                        chCategory = formatTags(chGroup.group(1).trim());
                    } else {
                        // Entries without a group are put under the localized no-category name, so
                        // every channel has a category.
                        chCategory = context.getString(R.string.no_category);
                    }

                    if (chSubgroup.matches()) {
                        chSubCategory = formatTags(chSubgroup.group(1).trim());
                    } else {
                        chSubCategory = null;
                    }

                    if (chLogos.matches()) {
                        chLogo = "http" + chLogos.group(1).trim();
                    } else {
                        chLogo = null;
                    }

                    if (chIds.matches()) {
                        chId = chIds.group(1).trim();
                    } else {
                        chId = null;
                    }

                    // An entry with an empty URL creates no channel and does not touch any counter
                    // except chNumber.
                    if (!chURL.isEmpty()) {
                        if (chURL.startsWith("#")) {
                            continue; // Ignore comment line. Don't update progress.
                        }

                        boolean isAdult = chIsAdult.matches();

                        // Counts are kept in running counters and written back to the Category
                        // objects only when the category changes and at the end. For the sequence
                        // A, A, B, A: A starts at 1 and then goes to 2; switching to B saves 2 on
                        // A and starts B at 1; returning to A saves 1 on B and resumes A from 2 to
                        // 3.
                        if (!chCategory.equals(currentCategoryName)) {
                            //new category
                            if (!currentCategoryName.isEmpty()) { //save last category
                                //TODO: move this to another method
                                Category ccProps = findCategory(channelCategories, currentCategoryName, null);
                                ccProps.setHasSubcategory(hasSubCategory);
                                ccProps.setChannelcount(categoryCount);
                            }
                            // This runs before currentCategoryName is updated, so the subcategory
                            // is looked up under its old parent.
                            if (!currentSubCategoryName.isEmpty()) { // Save last subcategory for previous category
                                //TODO: move this to another method
                                Category ccProps = findCategory(subCategories, currentSubCategoryName, currentCategoryName);
                                ccProps.setChannelcount(subCategoryCount);
                            }
                            if (filterCats.containsKey(chCategory)) {
                                // We already have this category on the list
                                Category ccProps = findCategory(channelCategories, chCategory, null);
                                categoryCount = ccProps.getChannelcount();
                                categoryCount++;
                                ccProps.setChannelcount(categoryCount);
                                // The category index is recomputed by copying the keys and finding
                                // this name's first-seen position.
                                categoryID = new ArrayList<>(filterCats.keySet()).indexOf(chCategory);
                                // The stored flag is restored so that revisiting a category does
                                // not clear a subcategory flag it already earned.
                                hasSubCategory = ccProps.getHasSubcategory();
                            } else {
                                // We don't have this category on the list yet
                                filterCats.put(chCategory, new ArrayList<String>());
                                categoryCount = 1; //reset counter
                                Category ccProps = new Category();
                                ccProps.setName(chCategory);
                                ccProps.setLogo(chLogo);
                                ccProps.setListID(Integer.valueOf(strings[1]));
                                ccProps.setChannelcount(1);
                                channelCategories.add(ccProps);
                                categoryID = new ArrayList<>(filterCats.keySet()).indexOf(chCategory);
                                hasSubCategory = false; // We don't know this yet
                            }

                            // Resetting the subcategory makes the first subcategory after a
                            // category switch count as a change.
                            currentSubCategoryName = "";
                            currentCategoryName = chCategory;
                        } else {
                            categoryCount++; //increment same category counter
                        }

                        // New subcategory
                        if (chSubCategory != null) {
                            hasSubCategory = true;
                            if (!chSubCategory.equals(currentSubCategoryName)) {
                                if (!currentSubCategoryName.isEmpty()) {
                                    //save previous category
                                    Category ccProps = findCategory(subCategories, currentSubCategoryName, chCategory);
                                    ccProps.setChannelcount(subCategoryCount);
                                }

                                // Subcategory names are tracked per parent, so the same name under
                                // two categories produces two separate rows.
                                if (filterCats.get(chCategory).contains(chSubCategory)) {
                                    Category ccProps = findCategory(subCategories, chSubCategory, chCategory);
                                    subCategoryCount = ccProps.getChannelcount();
                                    subCategoryCount++;
                                    ccProps.setChannelcount(subCategoryCount);
                                } else {
                                    Category ccProps = new Category();
                                    ccProps.setName(chSubCategory);
                                    ccProps.setLogo(chLogo);
                                    ccProps.setListID(Integer.valueOf(strings[1]));
                                    ccProps.setChannelcount(1);
                                    ccProps.setParentCategory(chCategory);
                                    subCategories.add(ccProps);
                                    filterCats.get(chCategory).add(chSubCategory);
                                    subCategoryCount = 1;
                                }
                                currentSubCategoryName = chSubCategory;
                            } else {
                                subCategoryCount++;
                            }
                        }

                        channels.add(new Channel(chTitle, chURL, chCategory, chSubCategory, chLogo, chId, Integer.valueOf(strings[1]), categoryID, isAdult));
                        channelCount++;
                        if (((int) chNumber) % 20 == 0) {
                            publishProgress((int) chNumber);
                        }
                        // Every hundredth entry the pending channels are written in one
                        // transaction and the list is cleared, which keeps memory bounded for
                        // large playlists.
                        if (((int) chNumber) % 100 == 0) {
                            //save batch
                            SugarRecord.saveInTx(channels);
                            channels.clear();
                        }

                    }
                }

                // The final flush runs only when the task was not cancelled and at least one
                // category exists. It also writes the last category's and subcategory's running
                // counts, which the loop only writes on a switch.
                if (!isCancelled() && channelCategories.size() > 0) {
                    publishProgress((int) chNumber);

                    //Save last category
                    if (!currentCategoryName.isEmpty()) {
                        Category ccProps = findCategory(channelCategories, currentCategoryName, null);
                        ccProps.setChannelcount(categoryCount);
                        ccProps.setHasSubcategory(hasSubCategory);
                    }

                    //save last subcategory
                    if (!currentSubCategoryName.isEmpty()) {
                        Category ccProps = findCategory(subCategories, currentSubCategoryName, currentCategoryName);
                        ccProps.setChannelcount(subCategoryCount);
                    }

                    //Save all that's left
                    SugarRecord.saveInTx(channels);
                    SugarRecord.saveInTx(channelCategories);
                    SugarRecord.saveInTx(subCategories);

                    assert playlist != null;
                    // Recording the time, the channel total and the checksum happens only after a
                    // complete uncancelled parse.
                    playlist.setUpdated(System.currentTimeMillis());
                    playlist.setChannels(channelCount);
                    playlist.setChecksum(checksum);
                    playlist.save();
                }
            }

        } catch (Exception e) {
            // On any exception nothing is delivered as loaded: an empty list goes to the callback.
            e.printStackTrace();
            // On any exception the list is cleared, so the callback receives an empty list even if
            // some rows were already saved.
            channelCategories.clear();
        }

        return channelCategories;
    }

    @Override
    protected void onCancelled() {
        // Guards the case where no playlist object was loaded. When one exists, its channel count
        // is set to 0 to match the deleted rows.
        if (playlist != null) {
            // Update and reset playlist info
            playlist.setUpdated(System.currentTimeMillis());
            playlist.setChannels(0);
            playlist.save();
        }
        callback.onLoadCancelled();
    }

    /**
     * A cancelled task reports only through onLoadCancelled, never through onCategoriesLoaded.
     */
    protected void notifyCategories(List<Category> channelCategories) {
        // forced is always false from this task.
        if (!isCancelled()) {
            callback.onCategoriesLoaded(channelCategories, false);
        }
    }
}
