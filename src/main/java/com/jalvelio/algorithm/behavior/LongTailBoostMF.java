/*
 * Scores offers by a small matrix-factorisation affinity, shrinks the score for heavily exposed
 * offers, and can raise it by an entropy term and per-variable multipliers. The scores of one call
 * are then normalised to sum to about 1, unless every score is 0. train turns each history row
 * into a response rate per customer and offer. It fits customer and offer vectors by alternating
 * ridge solves, then fills the counts, entropy and variable-multiplier tables that score reads.
 * The learned maps live on the instance, and train adds to them without clearing them, so exposure
 * counts and variable keys from earlier calls carry over. The random generator is seeded, so the
 * same sequence of calls repeats its results.
 */
package com.jalvelio.algorithm.behavior;

import com.jalvelio.runtime.continuous.RollingMasterSuper;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class LongTailBoostMF extends RollingMasterSuper {

    private static final Logger LOGGER =
            LogManager.getLogger(LongTailBoostMF.class.getName());

    /* ---------- hyper-params ---------- */
    private int    latentDim = 6;      // k in matrix-factorization
    /**
     * Each iteration first re-solves every customer vector and then every offer vector.
     */
    private int    numIters  = 8;      // ALS iterations
    private double regLambda = 0.05;   // L2 regular.
    /**
     * The tail factor is 1 / (exposure + 1)^gamma; with 0.4, exposure 15 gives 1 / 16^0.4, about
     * 0.33, and an offer never seen keeps 1.
     */
    private double gamma     = 0.4;    // long-tail boost exponent
    /**
     * At 0 the entropy table is not even computed, so the bonus is 0 for every offer.
     */
    private double entropyW  = 0.0;    // diversity bonus (0 disables)

    /* ---------- learned factors ---------- */
    private final Map<String,double[]> itemFactors = new HashMap<>();
    private final Map<String,double[]> userFactors = new HashMap<>();
    /**
     * Total exposure per offer, summed from the count field of its history rows; in main A gets 10
     * + 5 = 15.
     */
    private final Map<String,Integer>  itemCounts  = new HashMap<>();
    /**
     * Holds -p ln p, where p is the offer's share of all exposure.
     */
    private final Map<String,Double>   itemEntropy = new HashMap<>();

    /* ---------- optional variableProbs ---------- */
    private final JSONArray variableProbs = new JSONArray(); 

    /**
     * The fixed seed makes the initial vectors, and any vectors drawn while scoring, repeat from
     * run to run.
     */
    private final Random rng = new Random(42);

    /* ================================================================= */
    /*  Setters                                                           */
    /* ================================================================= */

    public void setHyperParams(int k, int iters, double lambda,
                               double gamma, double entropyW) {
        // k must be set before train: it fixes the length of every vector, and score's dot product
        // runs over the stored vectors.
        this.latentDim = k;
        this.numIters  = iters;
        this.regLambda = lambda;
        this.gamma     = gamma;
        this.entropyW  = entropyW;
    }

    public void setData(JSONArray productData) {
        // nothing is needed here
    }

    /* ================================================================= */
    /*  Training: matrix factorisation                                    */
    /* ================================================================= */
    public void train(JSONArray history, String[] vars) {
        // Any exception is logged and train returns, leaving the maps filled only as far as it
        // got.
        try {
            /* build sparse maps user→item→r (convert counts to rating-like) */
            Map<String, Map<String, Double>> R = new HashMap<>();
            for (int i = 0; i < history.length(); i++) {
                JSONObject row = history.getJSONObject(i);
                String user = row.optString("customer", row.optString("customer", "anon"));
                String item = row.getString("offer");
                // The rating is the response rate with count floored at 1, so 2 of 10 gives 0.2,
                // and a missing or zero count divides by 1. A repeated customer-offer pair keeps
                // the last row's rate.
                double r = row.optDouble("response_count", 0) /
                           Math.max(1.0, row.optDouble("count", 1));
                R.computeIfAbsent(user, k -> new HashMap<>()).put(item, r);
                // Exposure uses the raw count, which is 0 when the field is missing.
                int c = row.optInt("count", 0);
                itemCounts.merge(item, c, Integer::sum);
            }

            /* random init latent vectors */
            R.keySet().forEach(u -> userFactors.put(u, randVector(latentDim)));
            R.values().stream().flatMap(m -> m.keySet().stream()).distinct()
             .forEach(i -> itemFactors.put(i, randVector(latentDim)));

            /* ALS loop */
            for (int iter = 0; iter < numIters; iter++) {
                /* fix Q, solve P */
                for (String u : R.keySet()) {
                    // Solves one customer vector against the current offer vectors, using only the
                    // offers that customer rated.
                    solveFactor(u, userFactors, R.get(u), itemFactors);
                }
                /* fix P, solve Q (item fct) */
                for (String i : itemFactors.keySet()) {
                    // Gathers offer i's ratings across customers, the column of R, for the
                    // matching solve on the offer side.
                    Map<String,Double> col = new HashMap<>();
                    for (String u : R.keySet()) {
                        Double r = R.get(u).get(i);
                        if (r != null) col.put(u, r);
                    }
                    solveFactor(i, itemFactors, col, userFactors);
                }
            }

            /* item entropy for optional diversity bonus */
            if (entropyW > 0) {
                // In main the counts are A 15, B 1 and C 2, so tot is 18 and A's term is 0.833 ×
                // ln(1/0.833), about 0.152. The 1e-9 floor keeps the log finite for a zero count.
                int tot = itemCounts.values().stream().mapToInt(Integer::intValue).sum();
                for (String i : itemCounts.keySet()) {
                    double p = itemCounts.get(i) / (double) tot;
                    itemEntropy.put(i, -p * Math.log(Math.max(p,1e-9)));
                }
            }

            /* optional hand-crafted variable probs */
            buildVariableProbabilities(history, vars);

        } catch (Exception e) {
            LOGGER.error("LongTailBoostMF:train:E001 "+e.getMessage(), e);
        }
    }

    /* ================================================================= */
    /*  Scoring                                                           */
    /* ================================================================= */
 
    public JSONObject score(JSONArray interactions, String[] vars) {
        JSONObject out = new JSONObject();
        double total = 0;

        try {
            for (int i = 0; i < interactions.length(); i++) {
                JSONObject row = interactions.getJSONObject(i);
                // Without a customer field every row falls back to one shared "anon" user.
                String userId  = row.optString("customer", row.optString("customer", "anon"));
                String offer   = row.getString("offer");

                // randVector runs on every row, even for a known id, because getOrDefault's
                // argument is evaluated first, so each row advances rng. An unknown customer or
                // offer gets a fresh near-zero vector, so its base affinity is close to 0.
                double[] uVec = userFactors.getOrDefault(userId, randVector(latentDim));
                double[] iVec = itemFactors.getOrDefault(offer,  randVector(latentDim));
                double base   = dot(uVec, iVec);            // predicted affinity

                /* long-tail boost */
                int    expo   = itemCounts.getOrDefault(offer, 0);
                // In main A gives about 0.330, B with exposure 1 gives 1 / 2^0.4, about 0.758, and
                // C with exposure 2 about 0.644.
                double tail   = 1.0 / Math.pow(expo + 1, gamma);

                /* optional entropy (diversity) */
                double divers = entropyW * itemEntropy.getOrDefault(offer, 0.0);

                /* optional variable multiplier */
                double varAdj = variableMultiplier(offer, row, vars);

                // A negative affinity counts as no share, so the shares below stay a distribution.
                double score = round(Math.max(0, (base * tail + divers) * varAdj), 6);
                // A repeated offer overwrites its earlier score in out, and only the kept score
                // counts towards total.
                total -= out.optDouble(offer, 0.0);
                out.put(offer, score);
                total += score;
            }
            /* normalise */
            for (String k : out.keySet()) {
                // Dividing by at least 1e-9 guards against a zero total, which leaves every share 0.
                out.put(k, round(out.getDouble(k) / Math.max(total,1e-9), 6));
            }
        } catch (Exception e) {
            // On error the scores are returned as far as they were built, which may mean
            // unnormalised.
            LOGGER.error("LongTailBoostMF:score:E002 "+e.getMessage(), e);
        }
        return out;
    }

    /* ================================================================= */
    /*  Helper: solve Ridge-regularised LS for one factor                  */
    /* ================================================================= */
    private void solveFactor(String id, Map<String,double[]> target,
                             Map<String,Double> ratings,
                             Map<String,double[]> otherSide) {
        // Builds A = Σ v vᵀ + λI and b = Σ r v over the rated counterparts, the ridge
        // least-squares equations for this one vector. otherSide must hold a vector for every key
        // in ratings. With no ratings, A is λI and b is 0, so the vector becomes zero.
        double[][] A = new double[latentDim][latentDim];
        double[]   b = new double[latentDim];

        for (Map.Entry<String,Double> e : ratings.entrySet()) {
            double[] v = otherSide.get(e.getKey());
            double r   = e.getValue();
            for (int i=0;i<latentDim;i++){
                b[i] += r * v[i];
                for (int j=0;j<latentDim;j++) {
                    A[i][j] += v[i]*v[j];
                }
            }
        }
        /* ridge */
        for (int i=0;i<latentDim;i++) A[i][i] += regLambda;
        /* solve A·x = b via Gauss–Jordan */
        target.put(id, solveLinearSystem(A,b));
    }

    /* ================================================================= */
    /*   build variable probabilities                                    */
    /* ================================================================= */
    private void buildVariableProbabilities(JSONArray hist, String[] vars) {
        // Every new key gets the fixed value 1.2, so an offer's multiplier is 1.2 to the power of
        // the number of its variable values seen in history. One match gives 1.2 and two give
        // 1.44.
        double alpha = 1.20;
        for (int i=0;i<hist.length();i++){
            JSONObject row = hist.getJSONObject(i);
            String offer = row.getString("offer");
            for (String v : vars) {
                // An empty variable name is skipped, and a missing value counts as the empty
                // string, which forms a key of its own.
                if (v.isEmpty()) continue;
                String val = row.optString(v, "");
                String key = offer+"___"+v+"___"+val;
                // Only the first occurrence of a key is stored, so the table holds each offer,
                // variable and value combination once.
                if (!existsVarKey(key)) {
                    JSONObject o = new JSONObject();
                    o.put("key", key);
                    o.put("prob", round(alpha,6));
                    variableProbs.put(o);
                }
            }
        }
    }
    /**
     * A linear scan, so the cost of each lookup grows with the size of the table.
     */
    private boolean existsVarKey(String key){
        for (int j=0;j<variableProbs.length();j++){
            if (variableProbs.getJSONObject(j).getString("key").equals(key))
                return true;
        }
        return false;
    }
    /**
     * Multiplies in the stored value of each variable whose offer, variable and value key was seen
     * in training; an unseen key leaves the factor at 1. Keys are unique, so the scan stops at the
     * first match.
     */
    private double variableMultiplier(String offer, JSONObject row, String[] vars){
        double mult = 1.0;
        for (String v : vars){
            if (v.isEmpty()) continue;
            String val = row.optString(v,"");
            String key = offer+"___"+v+"___"+val;
            for (int j=0;j<variableProbs.length();j++){
                JSONObject obj = variableProbs.getJSONObject(j);
                if (obj.getString("key").equals(key)){
                    mult *= obj.getDouble("prob");
                    break;
                }
            }
        }
        return mult;
    }

    /* ================================================================= */
    /*  linear-algebra helpers                                            */
    /* ================================================================= */
    private double[] randVector(int k){
        double[] v = new double[k];
        // Gaussian values with a standard deviation of 0.01.
        for (int i=0;i<k;i++) v[i] = rng.nextGaussian()*0.01;
        return v;
    }
    /**
     * Runs over the length of a, so b must be at least as long.
     */
    private double dot(double[] a, double[] b){
        double s=0;
        for (int i=0;i<a.length;i++) s+=a[i]*b[i];
        return s;
    }
    /* Gauss-Jordan elimination */
    private double[] solveLinearSystem(double[][] A, double[] b){
        // Gauss-Jordan elimination without row swaps: each pivot row is divided by its pivot, then
        // that column is cleared from every other row, leaving the solution in the last column.
        // With regLambda above 0 the matrix from solveFactor is symmetric positive definite, so
        // the pivots stay positive. A pivot below 1e-12 is replaced by 1e-12.
        int n=b.length;
        double[][] m=new double[n][n+1];
        for(int i=0;i<n;i++){
            System.arraycopy(A[i],0,m[i],0,n);
            m[i][n]=b[i];
        }
        for(int i=0;i<n;i++){
            double piv=m[i][i]; if(Math.abs(piv)<1e-12) piv=1e-12;
            // j starts at i because the entries of row i to the left of the pivot are already
            // zero.
            for(int j=i;j<=n;j++) m[i][j]/=piv;
            for(int k=0;k<n;k++){
                if(k!=i){
                    double f=m[k][i];
                    for(int j=i;j<=n;j++) m[k][j]-=f*m[i][j];
                }
            }
        }
        double[] x=new double[n];
        for(int i=0;i<n;i++) x[i]=m[i][n];
        return x;
    }
    private double round(double v,int p){
        // Going through Double.toString rounds the printed decimal digits, so 0.1234565 becomes
        // 0.123457 at 6 places. A NaN or infinite value makes BigDecimal throw
        // NumberFormatException.
        return new BigDecimal(Double.toString(v))
                .setScale(p, RoundingMode.HALF_UP).doubleValue();
    }

    /* ================================================================= */
    /*  quick test                                                        */
    /* ================================================================= */
    public static void main(String[] args) {
        // Two customers and three offers, with counts giving exposures of A 15, B 1 and C 2.
        JSONArray history = new JSONArray(
            "[{\"customer\":\"u1\",\"offer\":\"A\",\"count\":10,\"response_count\":2},"+
            "{\"customer\":\"u1\",\"offer\":\"B\",\"count\":1 ,\"response_count\":1},"+
            "{\"customer\":\"u2\",\"offer\":\"A\",\"count\":5 ,\"response_count\":1},"+
            "{\"customer\":\"u2\",\"offer\":\"C\",\"count\":2 ,\"response_count\":1}]");

        LongTailBoostMF mf = new LongTailBoostMF();
        mf.setHyperParams(6, 8, 0.05, 0.4, 0.0);
        mf.train(history, new String[]{});
        // Scores the training rows themselves and prints each offer's normalised share.
        System.out.println(mf.score(history, new String[]{}).toString(2));
    }
}
