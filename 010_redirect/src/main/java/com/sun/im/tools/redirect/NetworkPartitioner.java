/*
 * Splits a set of users into two groups so that few roster contacts cross between them. Cost is
 * the larger of the two groups' summed out-degrees, where a user's out-degree is the number of its
 * roster entries found in the other group. simulatedAnnealer draws a random group of the requested
 * size out of users, then doSimulatedAnnealing swaps random pairs across the groups under a
 * cooling Metropolis rule. hybridPartitioner anneals only part of the requested size and adds the
 * rest in batches taken in NetworkUserOutDegreeComparator order. The users hash is changed in
 * place: chosen members are removed from it, and out-degrees are rewritten on both sides.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import java.util.PriorityQueue;
import com.sun.im.tools.redirect.RedirectTableGenerator.Hash;

import java.io.IOException;
import java.util.Random;

import jdbm.helper.FastIterator;

public class NetworkPartitioner {


    /**
     * Builds a group of partionSize users out of users. With the fixed 50 percent, simAnnelSize is
     * partionSize*50/100 rounded down, and the remaining queueSize users come from the annealer;
     * e.g. partionSize 101 gives simAnnelSize 50 and queueSize 51. The simAnnelSize users are then
     * moved over in batches from the head of an out-degree-ordered queue.
     */
    public static Hash hybridPartitioner(Hash users,
                                          int   partionSize) throws IOException {

        int iIterations  = 50;
        int simAnnelSize = (partionSize * iIterations)/100;
        int queueSize    = partionSize - simAnnelSize;

        Hash newPartition = simulatedAnnealer(users, queueSize);

        int nValue = 20;
        // Batch size is 20 percent of simAnnelSize, at least 1: simAnnelSize 50 gives 10,
        // simAnnelSize 3 gives 1.
        nValue = Math.max(1, (simAnnelSize * nValue)/100);

        FastIterator iter = null;
        Object obj = null;
        PriorityQueue queue;

        while (simAnnelSize > 0) {

            // The first batch takes the remainder so later batches are full: simAnnelSize 23 with
            // nValue 4 gives limit 3, leaving 20, then 4 each round; a zero remainder means a full
            // batch.
            int limit = simAnnelSize%nValue;

            if (limit == 0) limit = nValue;

            // The queue is rebuilt every round because the previous round's setOutDegree calls
            // changed the out-degrees the comparator orders by.
            queue = new PriorityQueue(new
                       RedirectTableGenerator.NetworkUserOutDegreeComparator());

            iter = users.values();

            boolean done = false;
            while (!done) {
                obj = iter.next();

                if (null == obj) {
                    break;
                }

                queue.offer(obj);
            }

            // Moves the first limit users in comparator order from users into newPartition; users
            // must still hold at least limit entries here, or poll returns null.
            for ( int i= 0; i < limit;i++) {

                NetworkUser temp = (NetworkUser)queue.poll();

                newPartition.put(temp.getJID(),temp);
                
                users.remove(temp.getJID());

            }

            // Both directions are recounted, since moving a user changes the out-degree of its
            // contacts on either side.
            setOutDegree(newPartition,users);
            setOutDegree(users, newPartition);

            simAnnelSize = simAnnelSize - limit;
        }

        int temp = countOutLinks(newPartition);
        int cost = countOutLinks(users);

        cost = temp > cost ? temp : cost;

        return newPartition;
    }

    /**
     * Picks partionSize distinct keys of users at random, copies those users into a fresh hash
     * from RedirectTableGenerator.createNetworksHash, removes them from users, and returns the
     * annealed result. j counts only keys not drawn before, so a repeated pick costs another draw
     * but not another slot; partionSize must not exceed users.size() for the loop to end.
     */
    public  static Hash simulatedAnnealer(Hash users,
                                          int   partionSize) throws IOException {

        Hash newPartition = RedirectTableGenerator.createNetworksHash();

        int totalUsers = users.size();

        // The key array is sized by users.size() and filled from keys() until next() returns null,
        // giving random access by index.
        Object[] keys = new Object[totalUsers];

        FastIterator iter = users.keys();

        int i = 0;

        Object obj = null;

        boolean done = false;
        while (!done) {
            obj = iter.next();

            if (null == obj) {
                break;
            }

            keys[i++] = obj;
        }

        Random rand = new Random();

        int pick;

        int j = 0;

        NetworkUser  user;

        while (j < partionSize) {
            pick = rand.nextInt(totalUsers);

            user = (NetworkUser)users.get(keys[pick]);

            if (newPartition.get(keys[pick]) == null) {
                j++;
            }

            newPartition.put(user.getJID(), user);
        }

        iter   = newPartition.keys();

        done = false;
        while (!done) {
            obj = iter.next();

            if (null == obj) {
                break;
            }

            // Removal happens only after drawing ends, so every index in keys stays valid for
            // users.get during the draws.
            users.remove(obj);
        }

        return doSimulatedAnnealing(users, newPartition);
    }

    /**
     * Improves the split by random swaps across the two groups over 10 temperature steps, each
     * trying as many swaps as there are users in total. The key arrays users1 and users2 mirror
     * the membership of users and newPartition and are swapped along with each move, so indexes
     * drawn from them name current members. Returns early once the cost reaches 1.
     */
    private static Hash doSimulatedAnnealing(Hash users, Hash newPartition)
                                                           throws IOException {

        int cost = calculateCost(newPartition, users);

        Log.debug("Cost before simulated annelaing " + cost);

        // A cost of 1 ends the search here and at each later check.
        if  (cost == 1) {
            return newPartition;
        }

        String[] users1 = new String[users.size()];

        Random users1Rand = new Random();

        FastIterator iter = users.keys();

        int i = 0;

        Object obj = null;

        boolean done = false;
        while (!done) {
            obj = iter.next();

            if (null == obj) {
                break;
            }

            users1[i++] = (String)obj;
        }

        String[] users2 = new String[newPartition.size()];

        Random users2Rand = new Random();

        iter  = newPartition.keys();

        i = 0;

        done = false;
        while (!done) {
            obj = iter.next();

            if (null == obj) {
                break;
            }

            users2[i++] = (String)obj;
        }

        Random metropRand = new Random();

        NetworkUser t1;
        NetworkUser t2;

        int rand1;
        int rand2;
        int noOfTempSteps = 10;
        // Temperature starts at 0.5 and is multiplied by 0.9 after each step: 0.5, 0.45, 0.405,
        // and so on for 10 steps.
        float temperature = 0.5F;
        float TFACTOR = 0.9F;
        int samples =  users1.length + users2.length;

        String  tempUsr;
        int totalGain;

        int negative = 0;
        int positive = 0;
        int moved    = 0;

        for (i = 0; i < noOfTempSteps; i++) {
            for (int j = 0; j < samples; j++) {

                rand1 = users1Rand.nextInt(users1.length);
                rand2 = users2Rand.nextInt(users2.length);

                t1 = (NetworkUser)users.get(users1[rand1]);
                t2 = (NetworkUser)newPartition.get(users2[rand2]);


                // Each side's gain is in-degree minus out-degree; an accepted pair's totalGain is
                // added to cost as a running estimate until the exact recount after the step.
                int gain1 = t1.getInDegree() - t1.getOutDegree();
                int gain2 = t2.getInDegree() - t2.getOutDegree();

                totalGain = gain1 + gain2;
                
                // negative counts pairs metrop does not accept outright (totalGain zero or more);
                // positive counts the rest, which it always accepts.
                if  (totalGain >=0) {
                    negative++;    
                } else {
                    positive++;    
                }

                if (metrop(totalGain, metropRand, temperature)) {

                    ++moved;

                    // t1 enters newPartition before t2 leaves it, so the second moveToNetwork sees
                    // membership as it stands after the first move.
                    moveToNetwork(t1, users, newPartition);
                    moveToNetwork(t2, newPartition, users);

                    tempUsr         = users1[rand1];
                    users1[rand1] = users2[rand2];
                    users2[rand2] = tempUsr;

                    cost = cost + totalGain;

                    if  (cost == 1) return newPartition;
                }
            }

            // Replaces the running sum with an exact recount of both sides' out-degrees.
            cost = calculateCost(newPartition, users);

            if  (cost == 1) {
                return newPartition;
            }

            temperature = temperature * TFACTOR;

            users1Rand = new Random();
            users2Rand = new Random();
        }

        Log.debug("Cost  after simulated annelaing " + cost);
        Log.debug("samples rejected " + negative);
        Log.debug("samples accepted " + positive);
        Log.debug("No of moves " + moved);

        return newPartition;
    }	
	
    /**
     * Sums getOutDegree over every entry of ht; an empty hash gives 0. The values are whatever
     * setOutDegree or moveToNetwork last stored.
     */
    public static int countOutLinks(Hash ht) throws IOException {

        FastIterator iter = ht.keys();

        boolean done = false;

        int links = 0;

        NetworkUser  user;

        do {

            Object obj = iter.next();

            if (null == obj) {

                break;

            }

            user = (NetworkUser)ht.get(obj);

            links = links + user.getOutDegree();

        } while (!done);

        return links;

    }

    /**
     * Sets each user in from to the number of its roster entries that are keys in to, counting a
     * repeated entry each time and giving 0 for a null roster, then puts the user back into from.
     */
    public static void setOutDegree(Hash from, Hash to)
                                              throws IOException {
        FastIterator iter = from.keys();

        boolean done = false;

        int outDegree = 0;
        NetworkUser  user;
        do {

            Object obj = iter.next();

            if (null == obj) {

                break;

            }

            user = (NetworkUser)from.get(obj);

            String[] roster = user.getRoster();

            if (roster != null) {

                for (int i=0; i< roster.length;i++) {

                   if (to.get(roster[i]) != null) outDegree++;

                }

            }

            user.setOutDegree(outDegree);

            from.put(user.getJID(), user);

            // Reset so each user's count starts from zero.
            outDegree = 0;

        } while (!done);

    }


    /**
     * Metropolis rule: a negative gain is always accepted; otherwise the chance is
     * exp(-gain/temp), so gain 1 passes about 13.5 percent of the time at temperature 0.5 and
     * about 10.8 percent at 0.45.
     */
    private static boolean metrop(int gain, Random rand, float temp) {
        if (gain < 0) {
            return true;
        } else {
            return rand.nextFloat() < Math.exp(-gain/temp) ;
        }
    }

    /**
     * Moves user from one hash to the other and adjusts its contacts' out-degrees without a full
     * recount: a contact still in from gains one cross link, a contact already in to loses one,
     * and contacts in neither are ignored. The moved user's own out-degree is then set to its
     * in-degree value.
     */
    private static  void moveToNetwork(NetworkUser user,
                                       Hash      from,
                                       Hash      to) throws IOException {

        String[] roster = user.getRoster();

        NetworkUser  temp;

        if (roster != null) {

            for (int i=0; i< roster.length;i++) {

                temp=(NetworkUser)from.get(roster[i]);

                if (temp != null) {

                    temp.setOutDegree(temp.getOutDegree()+1);

                    from.put(temp.getJID(), temp);

                } else {

                    temp=(NetworkUser)to.get(roster[i]);

                    if (temp != null) {

                        temp.setOutDegree(temp.getOutDegree()-1);

                        to.put(temp.getJID(), temp);
                    }
                }
            }
        }

        user.setOutDegree(user.getInDegree());

        from.remove(user.getJID());
        to.put(user.getJID(), user);
    }

    /**
     * Recounts out-degrees in both directions before summing and returns the larger total; e.g. 5
     * links out of newPartition and 3 out of users give 5.
     */
    static int calculateCost(Hash newPartition, Hash users) throws IOException {

        setOutDegree(newPartition, users);
        setOutDegree(users, newPartition);

        int temp = countOutLinks(newPartition);
        int cost = countOutLinks(users);

        cost = temp > cost ? temp : cost;

        return cost;
    }
}
