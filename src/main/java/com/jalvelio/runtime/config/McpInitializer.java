/*
 * Registers the runtime's MCP tools, prompts and resources into three injected registries once,
 * after Spring has built this component. The constructor only stores the injected services.
 * initialize then runs the register steps in a fixed order inside one try block, handing each tool
 * or resource the service it works on. productMaster backs most campaign and runtime tools, while
 * the ontology and algorithm guide services back the lookup tools and the static resources. A
 * failure in any step is logged and every later step is skipped, so the registries stay partly
 * filled while startup carries on.
 */
package com.jalvelio.runtime.config;

import com.jalvelio.algorithm.guide.AlgorithmSelectionGuideService;
import com.jalvelio.mcp.prompts.RuntimeMcpPrompts;
import com.jalvelio.mcp.resources.CampaignsListResource;
import com.jalvelio.mcp.resources.ConfigResource;
import com.jalvelio.mcp.resources.StaticOntologyResource;
import com.jalvelio.mcp.service.McpPromptRegistry;
import com.jalvelio.mcp.service.McpResourceRegistry;
import com.jalvelio.mcp.service.McpToolRegistry;
import com.jalvelio.mcp.tools.AskAboutAlgorithmsTool;
import com.jalvelio.mcp.tools.CampaignCreateTool;
import com.jalvelio.mcp.tools.CampaignDeleteTool;
import com.jalvelio.mcp.tools.CampaignGetTool;
import com.jalvelio.mcp.tools.ConfigGetTool;
import com.jalvelio.mcp.tools.GenerateClassTool;
import com.jalvelio.mcp.tools.GetClosedLoopRecipeTool;
import com.jalvelio.mcp.tools.InvokeTool;
import com.jalvelio.mcp.tools.LearningTriggerTool;
import com.jalvelio.mcp.tools.ListCampaignsTool;
import com.jalvelio.mcp.tools.LookupRuntimeConceptTool;
import com.jalvelio.mcp.tools.ResponseTool;
import com.jalvelio.mcp.tools.UpdatePropertiesJsonTool;
import com.jalvelio.mcp.tools.UpdatePropertiesTool;
import com.jalvelio.mcp.tools.ValidateInvokeRequestTool;
import com.jalvelio.mcp.tools.ValidateResponseRequestTool;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.runtime.ResourceCodeGeneration;
import com.jalvelio.runtime.ResourceMaster;
import com.jalvelio.runtime.WorkerFileService;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MCP (Model Context Protocol) Initializer
 * 
 * Registers all tools, prompts and resources with the MCP registries during application startup.
 */
@Component
public class McpInitializer {
    
    private static final Logger LOGGER = LogManager.getLogger(McpInitializer.class.getName());
    
    // Dependencies for tool construction
    private final ProductMaster productMaster;
    /**
     * Service objects kept only so the register methods can pass them into tool and resource
     * constructors; this class calls nothing on them itself.
     */
    private final ResourceMaster resourceMaster;
    private final WorkerFileService workerFileService;
    private final ResourceCodeGeneration codeGeneration;
    
    // MCP registries (injected)
    private final McpToolRegistry toolRegistry;
    /**
     * Registries that receive every tool, resource and prompt built here; their size() values feed
     * the summary log in initialize.
     */
    private final McpResourceRegistry resourceRegistry;
    private final McpPromptRegistry promptRegistry;
    private final RuntimeOntologyService ontologyService;
    private final AlgorithmSelectionGuideService algorithmGuideService;
    
    /**
     * Constructor with all required dependencies
     */
    @Autowired
    public McpInitializer(
            ProductMaster productMaster,
            ResourceMaster resourceMaster,
            WorkerFileService workerFileService,
            ResourceCodeGeneration codeGeneration,
            McpToolRegistry toolRegistry,
            McpResourceRegistry resourceRegistry,
            McpPromptRegistry promptRegistry,
            RuntimeOntologyService ontologyService,
            AlgorithmSelectionGuideService algorithmGuideService) {
        // Only stores references; nothing is registered until the @PostConstruct method runs after
        // injection completes.
        this.productMaster = productMaster;
        this.resourceMaster = resourceMaster;
        this.workerFileService = workerFileService;
        this.codeGeneration = codeGeneration;
        this.toolRegistry = toolRegistry;
        this.resourceRegistry = resourceRegistry;
        this.promptRegistry = promptRegistry;
        this.ontologyService = ontologyService;
        this.algorithmGuideService = algorithmGuideService;
    }
    
    /**
     * Initialize all MCP components on application startup
     */
    @PostConstruct
    public void initialize() {
        LOGGER.info("Initializing MCP tools and resources...");
        
        // One try covers all steps, so an exception in an early step stops every later one, while
        // entries added before the throw remain registered.
        try {
            // Register core runtime tools
            registerCoreTools();
            
            // Register configuration tools
            registerConfigTools();
            
            // Register campaign management tools
            registerCampaignTools();
            
            // Register supporting tools
            registerSupportingTools();

            // Register AI ontology nano-context tools
            registerOntologyTools();

            // Register algorithm selection guide
            registerAlgorithmTools();

            // Register agent prompt library
            registerPrompts();
            
            // Register MCP resources
            registerResources();
            
            // Counts come from the registries themselves, so they include any entries other beans
            // may have put in the same registries, not only those added here.
            LOGGER.info("MCP initialization completed. Registered " + toolRegistry.size() + " tools, " + resourceRegistry.size() + " resources, " + promptRegistry.size() + " prompts");
            
        } catch (Exception e) {
            // Catches Exception but does not rethrow, so the application still starts with
            // whatever was registered; Errors are not caught and still propagate.
            LOGGER.error("Error initializing MCP: " + e.getMessage(), e);
        }
    }
    
    /**
     * Register core runtime tools (listCampaigns, invoke, response)
     */
    private void registerCoreTools() {
        // Each of the three core tools gets the same ProductMaster instance, so they all act on
        // the same runtime state.
        toolRegistry.register(new ListCampaignsTool(productMaster));
        toolRegistry.register(new InvokeTool(productMaster));
        toolRegistry.register(new ResponseTool(productMaster));
        
        LOGGER.info("Registered core MCP tools: listCampaigns, invoke, response");
    }
    
    /**
     * Register configuration update tools
     */
    private void registerConfigTools() {
        // Both property tools share the WorkerFileService; the class generator instead uses the
        // code generation service.
        toolRegistry.register(new UpdatePropertiesTool(workerFileService));
        toolRegistry.register(new UpdatePropertiesJsonTool(workerFileService));
        toolRegistry.register(new GenerateClassTool(codeGeneration));
        
        LOGGER.info("Registered configuration MCP tools: updateProperties, updatePropertiesJson, generateClass");
    }
    
    /**
     * Register campaign management tools (create, get, delete)
     */
    private void registerCampaignTools() {
        // Create, get and delete all work through the same ProductMaster as the core tools.
        toolRegistry.register(new CampaignCreateTool(productMaster));
        toolRegistry.register(new CampaignGetTool(productMaster));
        toolRegistry.register(new CampaignDeleteTool(productMaster));
        
        LOGGER.info("Registered campaign management MCP tools: campaignCreate, campaignGet, campaignDelete");
    }
    
    /**
     * Register supporting tools (config, learningTrigger)
     */
    private void registerSupportingTools() {
        // configGet reads through ResourceMaster, unlike learningTrigger, which goes through
        // ProductMaster.
        toolRegistry.register(new ConfigGetTool(resourceMaster));
        toolRegistry.register(new LearningTriggerTool(productMaster));
        
        LOGGER.info("Registered supporting MCP tools: configGet, learningTrigger");
    }

    /**
     * Register AI ontology nano-context tools (lookupRuntimeConcept,
     * getClosedLoopRecipe, validateInvokeRequest, validateResponseRequest).
     */
    private void registerOntologyTools() {
        // All four ontology tools share one RuntimeOntologyService.
        toolRegistry.register(new LookupRuntimeConceptTool(ontologyService));
        toolRegistry.register(new GetClosedLoopRecipeTool(ontologyService));
        toolRegistry.register(new ValidateInvokeRequestTool(ontologyService));
        toolRegistry.register(new ValidateResponseRequestTool(ontologyService));

        LOGGER.info("Registered ontology MCP tools: lookupRuntimeConcept, getClosedLoopRecipe, validateInvokeRequest, validateResponseRequest");
    }

    /**
     * Register algorithm selection help tool backed by the algorithm selection guide.
     */
    private void registerAlgorithmTools() {
        // The only tool backed by the algorithm guide service; the guide's text is also exposed as
        // a resource in registerResources.
        toolRegistry.register(new AskAboutAlgorithmsTool(algorithmGuideService));
        LOGGER.info("Registered algorithm MCP tool: askAboutAlgorithms");
    }

    /**
     * Register reusable MCP prompt templates (agent playbooks).
     */
    private void registerPrompts() {
        // The static helper adds the prompts to the registry passed in.
        RuntimeMcpPrompts.registerAll(promptRegistry);
        // The names in this message are fixed text, not read back from the registry, so they must
        // be updated by hand when RuntimeMcpPrompts changes.
        LOGGER.info("Registered MCP prompts: runtime-closed-loop, score-customer, send-offer-feedback, validate-before-mcp-call, campaign-admin, developer-http-integration, ask-about-algorithms");
    }

    /**
     * Register MCP resources (campaigns/list, config, ontology, algorithms guide).
     */
    private void registerResources() {
        // ConfigResource takes both masters, unlike the configGet tool, which takes only
        // ResourceMaster.
        resourceRegistry.register(new CampaignsListResource(productMaster));
        resourceRegistry.register(new ConfigResource(resourceMaster, productMaster));
        // Arguments are URI, display name, description, MIME type and a content source. The method
        // reference binds ontologyService now, and the summary method runs only when the resource
        // invokes that reference.
        resourceRegistry.register(new StaticOntologyResource(
                "ontology://runtime",
                "Runtime Ontology",
                "Runtime closed-loop ontology module summary and MCP entry points",
                "application/json",
                ontologyService::getModuleSummary));
        // Served as markdown, unlike the JSON module summary above it, even though both come from
        // the same ontology service.
        resourceRegistry.register(new StaticOntologyResource(
                "ontology://runtime/closed-loop",
                "Runtime Closed Loop Recipe",
                "Canonical agent workflow: listCampaigns → validate → invoke → validate → response",
                "text/markdown",
                ontologyService::getClosedLoopRecipeText));
        resourceRegistry.register(new StaticOntologyResource(
                "ontology://runtime/examples",
                "Runtime Ontology Examples",
                "Annotated ContactLog, ResponseLog, and OfferMatrixEntry examples",
                "text/markdown",
                ontologyService::getExamplesSummary));
        resourceRegistry.register(new StaticOntologyResource(
                "ecosystem://algorithms/selection-guide",
                "Algorithm Selection Guide",
                "ECOSYSTEM_ALGORITHMS.md — how to select Dynamic Engagement, Two-Tower, Static H2O, and related approaches from natural-language questions",
                "text/markdown",
                algorithmGuideService::getGuideText));
        // Fixed summary text; the count logged in initialize is the one taken from the registry.
        LOGGER.info("Registered static MCP resources: campaigns, config, ontology runtime, algorithms guide");
    }
}
