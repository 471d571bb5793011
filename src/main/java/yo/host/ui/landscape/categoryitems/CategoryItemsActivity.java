/*
 * Lists the landscape items of one category in a plain ListView, driven by a view model that
 * outlives a rotation. onCreate hooks four listeners onto the view model's item state and events.
 * It starts the model from the launch extras only when the model has no category yet, then draws
 * the current items. onDestroy removes the same listener objects, so a destroyed screen gets no
 * more events. A row click goes to the view model; its navigation request opens the card screen
 * for a result, which is handed back to the model, and a chosen item ends this screen.
 */
package yo.host.ui.landscape.categoryitems;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import yo.host.ui.landscape.card.LandscapeCard;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.data.CategoryChange;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * All the cards of one organizer category (arguments: [CategoryItemsArgs]), shown by
 * [CategoryItemsViewModel]; a card opens the landscape card, and a landscape chosen there comes
 * back to the organizer as extra "item".
 */
public class CategoryItemsActivity extends AppCompatActivity {
    private CategoryItemsViewModel viewModel;
    /**
     * Kept in step with titles: row i shows titles[i] and stands for items[i], which the click
     * handler relies on to map a position to its item.
     */
    private final List<LandscapeItem> items = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Wraps the titles list itself, so show() edits that list in place and then only has to notify
     * the adapter.
     */
    private ArrayAdapter<String> adapter;
    // The view model outlives a rotation; this screen's listeners leave it at destroy.
    private Function1<List<LandscapeItem>, Unit> itemsListener;
    private Function1<CategoryChange, Unit> itemChangeListener;
    private Function1<NavigationRequest, Unit> navigateListener;
    private Function1<LandscapeItem, Unit> chosenListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a rotation the provider hands back the same view model, so its category and items
        // are already set.
        viewModel = new ViewModelProvider(this).get(CategoryItemsViewModel.class);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> viewModel.onItemClick(position, items.get(position)));
        setContentView(list);
        // Each listener is kept in a field because removal needs the very object that was added; a
        // fresh method reference would be a different object.
        itemsListener = this::show;
        viewModel.getItemsState().add(itemsListener);
        // The change itself is ignored: any item change redraws the whole list from the state's
        // current value.
        itemChangeListener = change -> {
            show(viewModel.getItemsState().getValue());
            return Unit.INSTANCE;
        };
        viewModel.onItemChanged.add(itemChangeListener);
        navigateListener = request -> {
            Intent intent = new Intent(this, LandscapeCard.class);
            // Extras are copied only when the request carries them.
            if (request.extras != null) {
                intent.putExtras(request.extras);
            }
            startActivityForResult(intent, request.requestCode);
            return Unit.INSTANCE;
        };
        viewModel.onNavigate.add(navigateListener);
        chosenListener = item -> {
            setResult(RESULT_OK, new Intent().putExtra("item", item));
            finish();
            return Unit.INSTANCE;
        };
        viewModel.onItemChosen.add(chosenListener);
        // Only on the first creation is the model started; a recreated screen finds
        // categoryViewItem already set and keeps the model's state. Missing extras become an empty
        // Bundle.
        if (viewModel.categoryViewItem == null) {
            Bundle extras = getIntent().getExtras();
            viewModel.startWithArgs(extras != null ? extras : new Bundle());
        }
        setTitle(viewModel.getCategoryTitle());
        // Draws whatever the state holds now, so the list is filled without waiting for the next
        // change.
        show(viewModel.getItemsState().getValue());
    }

    @Override
    protected void onDestroy() {
        // Unhooks the same four listener objects, so the surviving view model no longer calls into
        // this finished screen.
        viewModel.getItemsState().remove(itemsListener);
        viewModel.onItemChanged.remove(itemChangeListener);
        viewModel.onNavigate.remove(navigateListener);
        viewModel.onItemChosen.remove(chosenListener);
        super.onDestroy();
    }

    public CategoryItemsViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Rebuilds both lists from scratch; a null list leaves the screen empty. A checked item gets a
     * "* " prefix, so a checked item titled "Dune" shows as "* Dune". Returns Unit so it can serve
     * as a Kotlin listener.
     */
    private Unit show(List<LandscapeItem> list) {
        items.clear();
        titles.clear();
        if (list != null) {
            for (LandscapeItem item : list) {
                items.add(item);
                titles.add((item.checked ? "* " : "") + item.title);
            }
        }
        adapter.notifyDataSetChanged();
        return Unit.INSTANCE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card's result goes to the view model, which may then raise onItemChosen and so
        // finish this screen.
        viewModel.onActivityResult(requestCode, resultCode, data);
    }
}
