/*
 * Defines the fixed set of prompt templates the runtime offers to MCP clients and hands them to a
 * prompt registry. Each builder declares its arguments with StaticTextPrompt.arg (name,
 * description, required flag), a map of values keyed by argument name, and a text block whose
 * {{name}} markers use those same names. all() fixes the set and its order, and registerAll walks
 * that array, so a new prompt needs a builder and an entry in all().
 */
package com.jalvelio.mcp.prompts;

import com.jalvelio.mcp.McpPrompt;
import com.jalvelio.mcp.service.McpPromptRegistry;

import java.util.Map;

import org.json.JSONArray;

/**
 * MCP prompts — reusable workflow templates (name + arguments + messages).
 */
public final class RuntimeMcpPrompts {

    private RuntimeMcpPrompts() {}

    /**
     * Makes one register call per element of all(), in array order.
     */
    public static void registerAll(McpPromptRegistry registry) {
        for (McpPrompt prompt : all()) {
            registry.register(prompt);
        }
    }

    /**
     * Builds seven new prompt objects on every call instead of reusing a shared array.
     */
    public static McpPrompt[] all() {
        return new McpPrompt[]{
                closedLoopPrompt(),
                scoreCustomerPrompt(),
                sendOfferFeedbackPrompt(),
                validateBeforeCallPrompt(),
                campaignAdminPrompt(),
                developerHttpIntegrationPrompt(),
                askAboutAlgorithmsPrompt(),
        };
    }

    /**
     * All three arguments are optional. The map pairs campaign and customer with parenthesised
     * hints rather than real ids, and channel with app, matching the "default app" description.
     */
    private static McpPrompt closedLoopPrompt() {
        JSONArray args = new JSONArray();
        args.put(StaticTextPrompt.arg("campaign",
                "Campaign id (optional — call listCampaigns if unknown)", false));
        args.put(StaticTextPrompt.arg("customer", "Customer id (optional)", false));
        args.put(StaticTextPrompt.arg("channel", "Channel (default app)", false));
        // Inside a Java text block \\" becomes \", so the example params reads
        // "{\"input\":[],\"value\":[]}", a JSON string holding escaped JSON, which is the
        // string-not-object rule being taught.
        return new StaticTextPrompt(
                "runtime-closed-loop",
                "Canonical ecosystem.Ai scoring and learning workflow via MCP tools.",
                args,
                Map.of("channel", "app", "campaign", "(discover via listCampaigns)", "customer", "(your customer id)"),
                """
                        You are integrating with ecosystem-runtime MCP. Follow this closed-loop sequence:
                        
                        1. listCampaigns — resolve campaign (target: {{campaign}})
                        2. validateInvokeRequest — pre-flight InvocationRequest (params must be a JSON **string**)
                        3. invoke — score customer {{customer}} on channel {{channel}}
                        4. validateResponseRequest — pre-flight ResponseFeedback before feedback
                        5. response — send acceptance with the **same uuid** from invoke final_result
                        
                        Rules:
                        - params must be a JSON string (e.g. "{}" or "{\\"input\\":[],\\"value\\":[]}")
                        - Save uuid and offer_name from final_result (sort by rank)
                        - Match offers using offer_name (also offer or offer_treatment_code)
                        - Never invent a new uuid for response
                        
                        Reference tools/resources: getClosedLoopRecipe, ontology://runtime/closed-loop
                        """);
    }

    /**
     * Campaign and customer are required and have no map entry. Only the optional channel and
     * numberoffers are paired with values, app and 3.
     */
    private static McpPrompt scoreCustomerPrompt() {
        JSONArray args = new JSONArray();
        args.put(StaticTextPrompt.arg("campaign", "Campaign id", true));
        args.put(StaticTextPrompt.arg("customer", "Customer id", true));
        args.put(StaticTextPrompt.arg("channel", "Channel (default app)", false));
        args.put(StaticTextPrompt.arg("numberoffers", "Number of offers to return (default 3)", false));
        // {{numberoffers}} sits outside quotes in the sample JSON while params stays the quoted
        // "{}". The value "3" therefore appears as the bare number 3 next to a string field.
        // Map.of rejects duplicate keys and nulls with an exception, so an edit that repeats a key
        // fails when this builder runs.
        return new StaticTextPrompt(
                "score-customer",
                "Score a customer for a campaign and interpret ranked offers.",
                args,
                Map.of("channel", "app", "numberoffers", "3"),
                """
                        Score customer {{customer}} for campaign {{campaign}}.
                        
                        Steps:
                        1. If unsure the campaign exists, call listCampaigns first.
                        2. Call validateInvokeRequest with:
                           { "campaign": "{{campaign}}", "customer": "{{customer}}", "channel": "{{channel}}", "numberoffers": {{numberoffers}}, "params": "{}" }
                        3. Call invoke with the same arguments.
                        4. Parse final_result sorted by rank. Save uuid and offer_name from rank 1 for a later response call.
                        
                        params must remain a JSON string, not an object.
                        """);
    }

    /**
     * The uuid and offer_name arguments are required with no map entry. The optional channel_name
     * maps to app, and each argument name matches a field in the payload shown in the text.
     */
    private static McpPrompt sendOfferFeedbackPrompt() {
        JSONArray args = new JSONArray();
        args.put(StaticTextPrompt.arg("uuid", "UUID from invoke final_result", true));
        args.put(StaticTextPrompt.arg("offer_name", "Accepted offer_name from invoke", true));
        args.put(StaticTextPrompt.arg("channel_name", "Channel name (default app)", false));
        // The text places {{offer_name}} inside the one item of offers_accepted, so the template
        // describes feedback for a single accepted offer.
        return new StaticTextPrompt(
                "send-offer-feedback",
                "Record user offer acceptance for closed-loop learning.",
                args,
                Map.of("channel_name", "app"),
                """
                        Send feedback for an accepted offer after invoke.
                        
                        1. validateResponseRequest with:
                           {
                             "uuid": "{{uuid}}",
                             "channel_name": "{{channel_name}}",
                             "offers_accepted": [{ "offer_name": "{{offer_name}}" }]
                           }
                        2. response with the same payload.
                        
                        Never invent a uuid — reuse the one from invoke final_result.
                        Optionally call learningTrigger after batch feedback when learning must run immediately.
                        """);
    }

    /**
     * Takes no arguments and an empty map. The text has no {{...}} markers, so every caller gets
     * the same checklist.
     */
    private static McpPrompt validateBeforeCallPrompt() {
        return new StaticTextPrompt(
                "validate-before-mcp-call",
                "Pre-flight checklist before invoke/response MCP calls.",
                new JSONArray(),
                Map.of(),
                """
                        Before calling invoke or response on ecosystem-runtime MCP:
                        
                        InvocationRequest (invoke / validateInvokeRequest):
                        - campaign, customer, channel are required
                        - params must be a JSON **string** (e.g. "{}"), never a nested object
                        - numberoffers must be >= 1 when provided
                        
                        ResponseFeedback (response / validateResponseRequest):
                        - uuid, channel_name, offers_accepted are required
                        - offers_accepted items need offer_name (preferred), or offer, or offer_treatment_code
                        
                        Always call validateInvokeRequest and validateResponseRequest before mutating production traffic.
                        """);
    }

    /**
     * Declares a single optional campaign argument mapped to the hint "(any campaign)".
     */
    private static McpPrompt campaignAdminPrompt() {
        JSONArray args = new JSONArray();
        args.put(StaticTextPrompt.arg("campaign", "Campaign id (optional)", false));
        // The MASTER_KEY requirement and the list of mutating tools are only instructions in the
        // prompt text. No check on keys or tools happens here.
        return new StaticTextPrompt(
                "campaign-admin",
                "Create, refresh, or delete campaigns on the runtime.",
                args,
                Map.of("campaign", "(any campaign)"),
                """
                        Campaign administration via MCP (campaign: {{campaign}}):
                        
                        1. listCampaigns / campaignGet — inspect current campaigns first
                        2. campaignCreate — create or refresh with properties and optional JSON config
                        3. updateProperties / updatePropertiesJson — patch deployment files
                        4. campaignDelete — remove campaign and release resources
                        5. learningTrigger — run learning for a campaign or all campaigns
                        
                        Mutating tools (campaignCreate, campaignDelete, updateProperties*, generateClass, learningTrigger)
                        require X-API-KEY or Authorization: Bearer matching MASTER_KEY when configured.
                        """);
    }

    /**
     * The only argument, runtime_base_url, is optional, and the same example host appears in both
     * its description and the map.
     */
    private static McpPrompt developerHttpIntegrationPrompt() {
        JSONArray args = new JSONArray();
        args.put(StaticTextPrompt.arg("runtime_base_url", "Runtime base URL (e.g. https://runtime.example)", false));
        // {{runtime_base_url}} appears three times, in the heading and in both POST lines, so one
        // value fills every endpoint in the text.
        return new StaticTextPrompt(
                "developer-http-integration",
                "Integrate any application with runtime REST (non-MCP).",
                args,
                Map.of("runtime_base_url", "https://runtime.example"),
                """
                        HTTP integration loop for {{runtime_base_url}}:
                        
                        1. POST {{runtime_base_url}}/invocations
                           Body: campaign, customer, channel, numberoffers, userid, params (JSON string)
                        2. Parse final_result — sort by rank, keep uuid + offer_name per row
                        3. On user accept/click: POST {{runtime_base_url}}/response
                           Body: uuid, channel_name, offers_accepted: [{ offer_name }]
                        
                        Notes:
                        - Endpoint is /response (not /responses)
                        - params field must be a string field, not a nested JSON object
                        - Bind campaign ids and base URL via config/env in app code
                        """);
    }

    /**
     * Declares question as required yet still pairs it with a sample question in the map. No other
     * prompt here gives a required argument a map entry.
     */
    private static McpPrompt askAboutAlgorithmsPrompt() {
        JSONArray args = new JSONArray();
        args.put(StaticTextPrompt.arg("question", "User question about which algorithm or approach to use", true));
        // The text tells the client how to branch on the direct and exploratory match_type values
        // from askAboutAlgorithms, so it must stay in step with that tool's output fields.
        return new StaticTextPrompt(
                "ask-about-algorithms",
                "Recommend ecosystem.Ai algorithms from a natural-language question.",
                args,
                Map.of("question", "What algorithm should I use for a new product launch with no click data?"),
                """
                        The user asks: {{question}}
                        
                        Steps:
                        1. Call askAboutAlgorithms with the same question.
                           - match_type "direct": use the tool's answer and recommendation object as-is.
                           - match_type "exploratory": read matching_sections or ecosystem://algorithms/selection-guide.
                        2. Present the answer clearly; include config (approach, sub_approach) and /response closed-loop note.
                        
                        Rules:
                        - Use exact runtime IDs (binaryThompson, behaviorAlgos + lossAversion, etc.)
                        - behavioral types require approach=behaviorAlgos AND sub_approach
                        - Mention /response closed-loop learning for Dynamic Engagement
                        - Do not confuse Network Selector (traffic routing) with Network PageRank (offer graph)
                        """);
    }
}
