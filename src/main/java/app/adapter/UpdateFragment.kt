/*
 * Shows a list of update items and turns events from three view models into list scrolls, adapter
 * refreshes and activity launches. The update and storage view models are scoped to this fragment,
 * while the install view model is scoped to a store owner looked up in a registry, so its state is
 * shared beyond this fragment. onViewCreated sets up the views before attaching observers, and the
 * update view model's loadItems runs only after its own observers are attached. The footer button
 * sends user actions back to the view models.
 */
package app.adapter

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dev.kiki.core.R
import dev.kiki.core.installer.legacy.LegacyInstallActivity
import dev.kiki.core.ui.scroller.LinearLayoutManagerWithSmoothScroller
import di.ServiceRegistry
import app.install.StoreOwner
import app.install.viewmodel.AppInstallViewModel
import app.obb.download.StorageViewModel
import action.ActionListener
import model.ActivityLaunchRequest
import model.AppDownloaderModel
import ui.binding.UpdateFragmentBinding

class UpdateFragment : Fragment() {

    companion object {
        /**
         * Every scroll to the first item targets index 1, and cardOffset offsets are applied to
         * it; only scrollToTopThenNotify scrolls to index 0.
         */
        private const val FIRST_ITEM_POSITION = 1
        private const val TOP_POSITION = 0
        /**
         * Delay before the communicator is notified, counted from when the scroll to top starts,
         * not from when it ends.
         */
        private const val NOTIFY_DELAY_MS = 200L
    }

    private val updateViewModel by viewModels<UpdateViewModel>()
    private val storageViewModel: StorageViewModel by viewModels<StorageViewModel>()

    // Shared store owner, registered under its class name
    private val appStoreOwner: StoreOwner by lazy {
        // The store owner must be registered under this exact key before first access, or the
        // non-null cast throws.
        ServiceRegistry.getServices()[StoreOwner::class.java.name] as StoreOwner
    }
    private val viewModelFactory: ViewModelProvider.Factory by lazy { ViewModelProvider.NewInstanceFactory() }
    private val installViewModel: AppInstallViewModel by lazy {
        // Any code that asks for this view model from the same store owner gets the same instance.
        ViewModelProvider(appStoreOwner, viewModelFactory)[AppInstallViewModel::class.java]
    }
    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! below depends on
     * running inside that window.
     */
    private var binding: UpdateFragmentBinding? = null
    private var communicator: Communicator? = null
    /**
     * Created once per fragment instance, so it outlives view recreation and is attached again in
     * setupViews.
     */
    private val adapter = ItemAdapter()

    interface Communicator { fun onAction() }
    override fun onGetLayoutInflater(
        savedInstanceState: Bundle?,
    ): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Every view inflated through this fragment's inflater picks up UpdateTheme.
        val context = ContextThemeWrapper(
            requireContext(),
            R.style.UpdateTheme,
        )

        return inflater.cloneInContext(context)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        binding = UpdateFragmentBinding.inflate(inflater)
        return binding!!.root
    }
    override fun onViewCreated(view: View, savedInstance: Bundle?) {
        super.onViewCreated(view, savedInstance)
        setupViews()
        observeUpdateViewModel()
        observeInstallViewModel()
        observeStorageViewModel()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // After the view is recreated, the communicator stays null until setCommunicator is called
        // again.
        communicator = null
        binding = null
    }
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: android.content.Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for the install confirmation cancels the pending install, whatever the result
        // code.
        if (requestCode == AppInstallViewModel.REQUEST_INSTALL_CONFIRMATION) {
            installViewModel.cancelInstall()
        }
    }
    private fun observeUpdateViewModel() {
        updateViewModel.items.observe(viewLifecycleOwner) { submitItems(it) }
        // Redraws the changed row, then scrolls back to index 1.
        updateViewModel.changedPosition.observe(viewLifecycleOwner) { notifyAdapter(it); scrollToFirstItem() }
        updateViewModel.scanDone.observe(viewLifecycleOwner) { scrollToTopThenNotify() }
        // Holds the list at index 1 with the emitted offset.
        updateViewModel.cardOffset.observe(viewLifecycleOwner) { scrollToPositionWithOffset(it) }
        updateViewModel.refresh.observe(viewLifecycleOwner) { showFooterLayout() }
        updateViewModel.reset.observe(viewLifecycleOwner) { scrollToFirstItem() }
        updateViewModel.refreshRequest.observe(viewLifecycleOwner) { refreshLayout() }
        // Passes the application context, which outlives this fragment's activity.
        updateViewModel.loadItems(requireContext().applicationContext)
    }
    private fun observeInstallViewModel() {
        installViewModel.legacyInstall.observe(viewLifecycleOwner) { launchLegacyInstall(it) }
        // Results come back through onActivityResult.
        installViewModel.confirmation.observe(viewLifecycleOwner) { launchActivityForResult(it) }
        // AppUpdateManager starts the shared view model's install observation once per process.
    }
    private fun observeStorageViewModel() {
        storageViewModel.intents.observe(viewLifecycleOwner) { startIntentSafely(it) }
    }
    private fun setupViews() {
        // scrollToPositionWithOffset casts this layout manager to LinearLayoutManager, so it must
        // remain that type.
        binding!!.recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(requireContext())
        binding!!.recyclerView.adapter = adapter
        binding!!.updateButton.apply {
            // Stays hidden until a refresh event calls showFooterLayout.
            visibility = View.GONE
            appInfoLiveData = updateViewModel.state
            onActionButtonCommunicator = object : ActionListener {
                override fun freeUpStorage() = storageViewModel.requestStorageAccess()
                override fun primaryAction() = updateViewModel.performPrimaryAction()
                // Cancelling a download is routed to the update view model's secondary action.
                override fun cancelDownload() = updateViewModel.performSecondaryAction()
            }
        }
    }
    private fun createScrollListener(): RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateViewModel.onScrolled(dy)
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                updateViewModel.onScrollStateChanged(newState)
            }
        }
    /**
     * Swaps in the new list, returns to index 1 and keeps exactly one scroll listener attached.
     */
    private fun submitItems(items: List<ListItem>) {
        adapter.items = items
        scrollToFirstItem()
        // One listener, however many lists are submitted.
        binding!!.recyclerView.clearOnScrollListeners()
        binding!!.recyclerView.addOnScrollListener(createScrollListener())
    }
    private fun scrollToFirstItem() {
        // Posted: a smooth scroll started before the list's first layout stops at once.
        binding!!.recyclerView.post { binding?.recyclerView?.smoothScrollToPosition(FIRST_ITEM_POSITION) }
    }
    private fun scrollToTopThenNotify() {
        // If no communicator is set when the delay ends, the notification is dropped.
        binding!!.recyclerView.smoothScrollToPosition(TOP_POSITION)
        binding!!.recyclerView.postDelayed({ communicator?.onAction() }, NOTIFY_DELAY_MS)
    }
    @Suppress("SameParameterValue")
    private fun notifyAdapter(position: Int) {
        adapter.notifyItemChanged(position)
    }
    /**
     * Places item 1 this many pixels below the list's top edge; for example, an offset of 40 puts
     * its top 40 pixels down.
     */
    private fun scrollToPositionWithOffset(offset: Int) {
        (binding!!.recyclerView.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(FIRST_ITEM_POSITION, offset)
    }
    private fun showFooterLayout() {
        binding!!.updateButton.visibility = View.VISIBLE
    }
    /**
     * Suppresses and then releases layout on the list; each step runs separately, so a failure in
     * the first still lets the second run.
     */
    private fun refreshLayout() {
        runSafely { binding!!.recyclerView.suppressLayout(true) }
        runSafely { binding!!.recyclerView.suppressLayout(false) }
    }
    /**
     * Swallows any Exception thrown by the block.
     */
    private fun runSafely(block: () -> Unit) { try { block() } catch (e: Exception) { } }
    private fun launchLegacyInstall(model: AppDownloaderModel) {
        startActivity(LegacyInstallActivity.createIntent(requireContext(), model))
    }
    private fun launchActivityForResult(request: ActivityLaunchRequest) {
        startActivityForResult(request.intent, request.requestCode)
    }
    private fun startIntentSafely(intent: android.content.Intent) {
        // When no activity can handle the intent, the request is silently ignored.
        try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
    }
    @Suppress("unused")
    fun setCommunicator(communicator: Communicator) {
        this.communicator = communicator
    }
}
