/*
 * Runs periodic learning for every campaign in a shared map of campaign contexts, at most one
 * background task per campaign at a time. Each tick walks the map, and for each campaign whose
 * last task has finished it marks that campaign's LearningState busy and submits a task to a
 * bounded worker pool. The task asks the campaign's rolling rewards component for its dynamic
 * corpora and sends each corpus to the processor named by its randomisation approach.
 * LearningState records are created on first submission, read by getLearningStats and dropped by
 * campaignDeleted. The enabled flag gates every tick, and shutdown clears it before draining the
 * pool.
 */
package com.jalvelio.runtime;

import com.jalvelio.runtime.continuous.RollingEcosystemRewards;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Multi-campaign scheduler for dynamic recommender learning.
 * 
 * Runs with a fixed delay (configurable via monitoring.delay in seconds, default 60 seconds).
 * Processes dynamic recommender algorithms for all active campaigns concurrently.
 *
 * Safeguards:
 * - Submits learning tasks to a dedicated thread pool instead of blocking the scheduler thread.
 * - Prevents re-submission for a campaign whose previous learning cycle is still running.
 * - Each campaign tracks its own learning lifecycle (start time, completion).
 */
@EnableScheduling
public class MultiCampaignScheduler {
    
    private static final Logger LOGGER = LogManager.getLogger(MultiCampaignScheduler.class.getName());
    
    /**
     * Map of campaign id to context, passed in by the caller and read live on each tick, so
     * campaigns added or removed elsewhere are picked up on the next tick without notifying this
     * class.
     */
    private final ConcurrentHashMap<String, CampaignContext> activeContexts;
    /**
     * Per-campaign learning records keyed by campaign id; an entry appears on the first submission
     * for that id and is removed only by campaignDeleted.
     */
    private final ConcurrentHashMap<String, LearningState> learningStates = new ConcurrentHashMap<>();
    /**
     * Worker pool shared by all campaigns; scheduler ticks only submit to it and never wait on its
     * tasks.
     */
    private final ExecutorService learningExecutor;
    
    /**
     * Counts ticks that found at least one campaign; ticks skipped because the scheduler is
     * disabled or the map is empty do not increment it.
     */
    private final AtomicLong schedulerCount = new AtomicLong(0);

    /**
     * Volatile, so a change made by setEnabled or shutdown on another thread is seen by the next
     * tick.
     */
    private volatile boolean enabled = true;

    /** Tracks in-progress learning for a single campaign */
    private static class LearningState {
        /**
         * Set on the scheduler thread before submission and cleared in the task's finally block;
         * while it is true, later ticks skip this campaign.
         */
        volatile boolean inProgress = false;
        /**
         * Taken at submission time, so lastDurationMs includes time spent waiting in the pool
         * queue as well as processing time.
         */
        volatile long lastStartTime = 0;
        volatile long lastEndTime = 0;
        volatile long lastDurationMs = 0;
        /**
         * Counts completed passes over a campaign's corpora, including passes where single
         * recommenders failed; a run with no corpora, or one that fails before the loop, does not
         * count.
         */
        volatile long executionCount = 0;
        /**
         * Holds the latest failure message; no code path sets it back to null, so it stays visible
         * in getLearningStats after later successful runs.
         */
        volatile String lastError = null;
    }
    
    /**
     * With this pool, up to 4 tasks run on core threads and the next 100 wait in the queue; only
     * once the queue is full are extra threads started, up to 16, and threads above the core count
     * are retired after 60 idle seconds.
     */
    public MultiCampaignScheduler(ConcurrentHashMap<String, CampaignContext> activeContexts) {
        this.activeContexts = activeContexts;
        
        // Thread pool for running learning tasks without blocking the scheduler thread
        this.learningExecutor = new ThreadPoolExecutor(
            4,   // core pool size
            16,  // max pool size
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(100),  // bounded queue so tasks never accumulate silently
            new ThreadFactory() {
                // Numbers threads per pool, giving names campaign-learning-1, campaign-learning-2
                // and so on.
                private final AtomicLong count = new AtomicLong(0);
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("campaign-learning-" + count.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if shutdown is never called.
                    t.setDaemon(true);
                    return t;
                }
            },
            new ThreadPoolExecutor.CallerRunsPolicy()  // back-pressure: run on scheduler thread if queue full
        );
        
        LOGGER.info("MultiCampaignScheduler initialized with thread pool (core=4, max=16)");
    }

    /**
     * Scheduled method running at fixed intervals (configurable via monitoring.delay)
     * Triggers learning for each active campaign concurrently.
     *
     * Does NOT block: learning tasks are submitted to a dedicated thread pool.
     * If a campaign's previous learning cycle is still running, it is skipped.
     */
    @Scheduled(fixedDelayString = "${monitoring.delay:60}000")
    public void scheduleMultiCampaignLearning() {
        // The delay string appends 000 to the seconds value, so monitoring.delay=60 gives "60000",
        // a 60,000 ms pause measured from the end of one tick to the start of the next.
        if (!enabled) {
            return;
        }

        if (activeContexts.isEmpty()) {
            return; // Silently skip if no campaigns
        }
        
        long count = schedulerCount.incrementAndGet();
        int activeCount = activeContexts.size();
        
        System.out.println("M=====================================================================================================================");
        System.out.println("M===>>> Multi-Campaign Scheduler: Iteration " + count + " - Processing " + activeCount + " dynamic campaign(s) at " + RollingEcosystemRewards.nowDate());
        System.out.println("M=====================================================================================================================");
        LOGGER.info("MultiCampaignScheduler: Iteration " + count + " - Processing " + activeCount + " active campaigns");
        
        // Log active campaign IDs
        int idx = 1;
        // The map is iterated twice, once to print ids and once to submit; ConcurrentHashMap
        // iteration is weakly consistent, so with concurrent changes the two passes can see
        // different campaign sets.
        for (String campaignId : activeContexts.keySet()) {
            System.out.println("M===>>> Campaign " + idx + "/" + activeCount + ": " + campaignId);
            idx++;
        }
        
        // Submit learning tasks for each campaign
        for (Map.Entry<String, CampaignContext> entry : activeContexts.entrySet()) {
            String campaignId = entry.getKey();
            CampaignContext context = entry.getValue();
            
            submitCampaignLearning(campaignId, context);
        }
    }
    
    /**
     * Submit a learning task for a single campaign.
     * Skips if a previous cycle is still running for that campaign.
     */
    private void submitCampaignLearning(String campaignId, CampaignContext context) {
        // computeIfAbsent keeps one LearningState per campaign across ticks, so the running task
        // and later ticks share the same object.
        LearningState state = learningStates.computeIfAbsent(campaignId, k -> new LearningState());
        
        // Don't submit if previous cycle is still running
        if (state.inProgress) {
            // For example, a task submitted at 1,000 ms that is still running at 61,000 ms is
            // reported as 60000ms elapsed.
            long elapsed = System.currentTimeMillis() - state.lastStartTime;
            System.out.println("M===>>> Skipping " + campaignId + " - previous learning still in progress (" + elapsed + "ms elapsed)");
            LOGGER.info("MultiCampaignScheduler: Skipping " + campaignId + " - learning still in progress (" + elapsed + "ms)");
            return;
        }
        
        // The flag is raised before submission, so the next tick skips this campaign even if the
        // task has not started yet; it is lowered in the task's finally block, or in the rejection
        // handler if submission throws.
        state.inProgress = true;
        state.lastStartTime = System.currentTimeMillis();
        
        try {
            // submit wraps the lambda in a Future that nothing reads, so the catch block inside
            // the lambda is where task failures get logged and recorded.
            learningExecutor.submit(() -> {
                try {
                    executeCampaignLearning(campaignId, context, state);
                } catch (Exception e) {
                    System.out.println("M===>>> ERROR in learning task for " + campaignId + ": " + e.getMessage());
                    LOGGER.error("MultiCampaignScheduler: Error in learning task for " + campaignId + ": " + e.getMessage());
                    state.lastError = e.getMessage();
                } finally {
                    // Runs on success, on failure and on the rethrow from executeCampaignLearning,
                    // so a failed cycle still frees the campaign for the next tick. For example, a
                    // task submitted at 10,000 ms that finishes at 13,500 ms records
                    // lastDurationMs 3500.
                    state.inProgress = false;
                    state.lastEndTime = System.currentTimeMillis();
                    state.lastDurationMs = state.lastEndTime - state.lastStartTime;
                }
            });
        } catch (RejectedExecutionException e) {
            System.out.println("M===>>> WARNING: Learning task rejected for " + campaignId + " (queue full)");
            LOGGER.warn("MultiCampaignScheduler: Learning task rejected for " + campaignId + " (queue full)");
            state.inProgress = false;
        }
    }
    
    /**
     * Execute learning for all dynamic recommenders in a single campaign.
     * Handles multiple recommenders (algorithms) configured in the campaign corpora.
     * Runs on a worker thread, not the scheduler thread.
     */
    private void executeCampaignLearning(String campaignId, CampaignContext context, LearningState state) {
        try {
            GlobalSettings contextSettings = context.getSettings();
            
            // Check ALL dynamic corpora for this campaign (there may be multiple recommenders)
            JSONArray allParamDocs = context.getRollingEcosystemRewards().checkAllCorpora(contextSettings);
            // An empty array means no dynamic corpora; that run returns early, and executionCount
            // is not raised.
            int totalRecommenders = allParamDocs.length();
            
            if (totalRecommenders == 0) {
                System.out.println("M---------------------------------------------------------------------------------------------------------------------");
                System.out.println("M===>>> No dynamic corpora configured for campaign: " + campaignId + " - skipping");
                System.out.println("M---------------------------------------------------------------------------------------------------------------------");
                LOGGER.info("MultiCampaignScheduler: No dynamic corpora configured for " + campaignId);
                return;
            }
            
            System.out.println("M---------------------------------------------------------------------------------------------------------------------");
            System.out.println("M===>>> Campaign " + campaignId + " has " + totalRecommenders + " dynamic recommender(s) to process");
            System.out.println("M---------------------------------------------------------------------------------------------------------------------");
            
            // Process each recommender sequentially
            for (int i = 0; i < totalRecommenders; i++) {
                JSONObject paramDoc = allParamDocs.getJSONObject(i);
                
                try {
                    // A missing randomisation object or approach string throws a JSONException,
                    // which the per-recommender catch below handles so the remaining corpora still
                    // run; the recommender name falls back to the campaign id.
                    String algo = paramDoc.getJSONObject("randomisation").getString("approach");
                    String recommenderName = paramDoc.optString("name", campaignId);
                    
                    System.out.println("M---------------------------------------------------------------------------------------------------------------------");
                    System.out.println("M===>>> Execute Dynamic Engine for: " + recommenderName + " [" + algo + "] (" + (i+1) + "/" + totalRecommenders + ") campaign: " + campaignId + " at " + RollingEcosystemRewards.nowDate());
                    System.out.println("M---------------------------------------------------------------------------------------------------------------------");
                    LOGGER.info("MultiCampaignScheduler: Executing " + algo + " for: " + recommenderName + " (" + (i+1) + "/" + totalRecommenders + ") campaign: " + campaignId);
                    
                    // Execute the appropriate algorithm
                    switch (algo) {
                        // Both of these approaches share the rolling rewards processor, and each
                        // other approach has its own processor from the context; names match
                        // case-sensitively, so "qlearning" would fall to default.
                        case "binaryThompson":
                        case "epsilonGreedy":
                            context.getRollingEcosystemRewards().process(paramDoc);
                            break;
                        case "naiveBayes":
                            context.getRollingNaiveBayes().process(paramDoc);
                            break;
                        case "behaviorAlgos":
                            context.getRollingBehavior().process(paramDoc);
                            break;
                        case "Network":
                            context.getRollingNetwork().process(paramDoc);
                            break;
                        case "QLearning":
                            context.getRollingQLearning().process(paramDoc);
                            break;
                        default:
                            System.out.println("M===>>> WARNING: Unknown algorithm " + algo + " for recommender " + recommenderName);
                            LOGGER.warn("MultiCampaignScheduler: Unknown algorithm " + algo + " for recommender " + recommenderName);
                            // Inside the switch, continue moves the for loop to the next corpus,
                            // so an unknown approach skips the completion message.
                            continue;
                    }
                    
                    System.out.println("M===>>> Completed learning for: " + recommenderName + " (" + (i+1) + "/" + totalRecommenders + ")");
                    
                } catch (Exception e) {
                    System.out.println("M===>>> ERROR processing recommender " + (i+1) + "/" + totalRecommenders + " in campaign " + campaignId + ": " + e.getMessage());
                    LOGGER.error("MultiCampaignScheduler: Error processing recommender " + (i+1) + " in " + campaignId + ": " + e.getMessage());
                    // Continue to next recommender - don't fail the whole campaign
                }
            }
            
            // Reached after the loop whatever happened to the single recommenders, so one pass
            // counts once.
            state.executionCount++;
            System.out.println("M===>>> Completed all " + totalRecommenders + " recommender(s) for campaign: " + campaignId + " (execution #" + state.executionCount + ")");
            LOGGER.info("MultiCampaignScheduler: Completed " + totalRecommenders + " recommenders for campaign: " + campaignId + " (execution #" + state.executionCount + ")");
            
        } catch (Exception e) {
            System.out.println("M===>>> ERROR: Learning failed for campaign " + campaignId + ": " + e.getMessage());
            LOGGER.error("MultiCampaignScheduler: Learning failed for " + campaignId + ": " + e.getMessage());
            state.lastError = e.getMessage();
            // After lastError is recorded, the exception goes back to the submitting lambda, which
            // logs it again and stores the same message before its finally block clears
            // inProgress.
            throw e;
        }
    }
    
    /**
     * Notify scheduler when a campaign is deleted.
     * Cleans up learning state tracking.
     */
    public void campaignDeleted(String campaignId) {
        // Removal does not stop a running task: the task keeps its own reference and finishes
        // updating the detached record, while the next submission for the same id starts from a
        // fresh LearningState. The campaign's context is not removed from activeContexts here.
        LearningState state = learningStates.remove(campaignId);
        if (state != null && state.inProgress) {
            LOGGER.warn("MultiCampaignScheduler: Campaign " + campaignId + " deleted while learning was in progress");
        }
    }
    
    /**
     * Enable or disable the scheduler
     */
    public void setEnabled(boolean enabled) {
        // Takes effect at the next tick; tasks already submitted keep running.
        this.enabled = enabled;
        LOGGER.info("MultiCampaignScheduler: Scheduling " + (enabled ? "enabled" : "disabled"));
    }
    
    
    /**
     * Check if scheduler is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Get current active contexts
     */
    public ConcurrentHashMap<String, CampaignContext> getActiveContexts() {
        // Returns the live shared map, not a copy, so changes made through it affect which
        // campaigns the next tick processes.
        return activeContexts;
    }
    
    /**
     * Get learning execution statistics for all campaigns
     */
    public JSONObject getLearningStats() {
        // Builds a JSON snapshot of the scheduler totals plus one object per tracked campaign id,
        // with last_error added only when set. Each field is read separately from a volatile, so
        // if a task ends mid-read, one campaign's values may mix two runs.
        JSONObject stats = new JSONObject();
        stats.put("scheduler_count", schedulerCount.get());
        stats.put("enabled", enabled);
        stats.put("active_campaigns", activeContexts.size());
        
        JSONObject campaignStats = new JSONObject();
        for (Map.Entry<String, LearningState> entry : learningStates.entrySet()) {
            LearningState state = entry.getValue();
            JSONObject campaignStat = new JSONObject();
            campaignStat.put("in_progress", state.inProgress);
            campaignStat.put("execution_count", state.executionCount);
            campaignStat.put("last_duration_ms", state.lastDurationMs);
            campaignStat.put("last_start_time", state.lastStartTime);
            campaignStat.put("last_end_time", state.lastEndTime);
            if (state.lastError != null) {
                campaignStat.put("last_error", state.lastError);
            }
            campaignStats.put(entry.getKey(), campaignStat);
        }
        stats.put("campaigns", campaignStats);
        
        return stats;
    }
    
    /**
     * Shutdown the learning executor gracefully
     */
    public void shutdown() {
        // Clears enabled first so any later tick returns at once, then stops new submissions and
        // waits up to 30 seconds for running and queued tasks. After that it interrupts the
        // workers and waits 10 seconds more; if this thread is itself interrupted while waiting,
        // it forces shutdown and restores the interrupt flag.
        LOGGER.info("MultiCampaignScheduler: Shutting down...");
        enabled = false;
        learningExecutor.shutdown();
        try {
            if (!learningExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                learningExecutor.shutdownNow();
                if (!learningExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                    LOGGER.error("MultiCampaignScheduler: Thread pool did not terminate");
                }
            }
        } catch (InterruptedException e) {
            learningExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        LOGGER.info("MultiCampaignScheduler: Shutdown complete");
    }
}
