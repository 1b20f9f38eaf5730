/*
 * Adapts untyped transition objects for the fa base class: each override casts its Object
 * arguments to B or H and forwards to their methods. Composing overrides build new H instances,
 * and target-editing overrides recurse through an H's children, counted by I.size() and read with
 * a(i), to edit each leaf's i list. Callback overrides pass p, q, r or s objects built from this
 * helper and the arguments. The scene-root override keeps per-root state in E's static c and in
 * the map from E.a().
 */
package app.transition;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import b.m.a.fa;
import app.transition.B;
import app.transition.E;
import app.transition.H;
import app.transition.p;
import app.transition.q;
import app.transition.r;
import app.transition.s;
import app.transition.x;

import java.util.ArrayList;
import java.util.List;

public class TransitionHelper extends fa {

    /**
     * True only for B; the other overrides cast without checking, so callers must pass objects
     * this accepts.
     */
    @Override
    public boolean a(Object transition) {
        return transition instanceof B;
    }

    @Override
    public Object b(Object transition) {
        return transition != null ? ((B) transition).clone_2() : null;
    }

    @Override
    public Object c(Object transition) {
        if (transition == null) {
            return null;
        }
        H transitionSet = new H();
        transitionSet.a((B) transition);
        return transitionSet;
    }

    /**
     * A null exit returns at once, and an H is walked child by child, so nested ones are
     * flattened. A leaf receives each exiting view through a(View) only when hasTargets is false
     * and fa.a accepts its i list.
     */
    @Override
    public void a(Object exitTransition, final ArrayList<View> exitingViews) {
        B exit = (B) exitTransition;
        if (exit == null) return;
        if (exit instanceof H) {
            H set = (H) exit;
            int count = set.I.size();
            for (int i = 0; i < count; i++) {
                B child = set.a(i);
                a(child, exitingViews);
            }
        } else if (!hasTargets(exit) && fa.a(exit.i)) {
            int size = exitingViews.size();
            for (int i = 0; i < size; i++) {
                exit.a(exitingViews.get(i));
            }
        }
    }

    /**
     * Rebuilds the H's i list from the shared views, each offered through fa.a, plus shared. It
     * also appends shared to the caller's list, which therefore grows by one on each call before
     * it is spread over the children.
     */
    @Override
    public void b(Object transition, View shared, ArrayList<View> sharedViews) {
        H set = (H) transition;
        List<View> targets = set.i;
        targets.clear();
        final int count = sharedViews.size();
        for (int i = 0; i < count; i++) {
            View view = sharedViews.get(i);
            fa.a(targets, view);
        }
        targets.add(shared);
        sharedViews.add(shared);

        a(set, sharedViews);
    }

    @Override
    public void c(Object transition, View epicenterView) {
        if (epicenterView != null) {
            B t = (B) transition;
            final Rect epicenter = new Rect();
            a(epicenterView, epicenter);
            t.a(new p(this, epicenter));
        }
    }

    /**
     * Adds the non-null ones in the order exit, shared, enter; with all three null it still
     * returns a new, empty H.
     */
    @Override
    public Object b(Object exitTransition, Object sharedElementTransition, Object enterTransition) {
        H transitionSet = new H();
        if (exitTransition != null) {
            transitionSet.a((B) exitTransition);
        }
        if (sharedElementTransition != null) {
            transitionSet.a((B) sharedElementTransition);
        }
        if (enterTransition != null) {
            transitionSet.a((B) enterTransition);
        }
        return transitionSet;
    }

    @Override
    public void a(Object transition, View firstOutEpicenterView, ArrayList<View> inNames) {
        ((B) transition).a(new q(this, firstOutEpicenterView,
                inNames));
    }

    /**
     * When exit and shared are both present they become a new H with b(1); when only one is
     * present it is used as is. A non-null enter is then wrapped with that result in another H, so
     * exit E, shared null, enter N returns H{E, N}, and all three null returns null.
     */
    @Override
    public Object a(Object exitTransition, Object sharedElementTransition, Object enterTransition) {
        B overlap = null;
        B exit = (B) exitTransition;
        B shared = (B) sharedElementTransition;
        B enter = (B) enterTransition;
        if (exit != null && shared != null) {
            H set = new H();
            set.a(exit);
            set.a(shared);
            set.b(1);
            overlap = set;
        } else if (exit != null) {
            overlap = exit;
        } else if (shared != null) {
            overlap = shared;
        }

        if (enter != null) {
            H transitionSet = new H();
            if (overlap != null) {
                transitionSet.a(overlap);
            }
            transitionSet.a(enter);
            return transitionSet;
        } else {
            return overlap;
        }
    }

    @Override
    public void b(Object sharedElementsTransition, ArrayList<View> sharedElementsIn,
                  ArrayList<View> sharedElementsOut) {
        H transition = (H) sharedElementsTransition;
        if (transition != null) {
            // The out views become the i list before the three-list a walks the children.
            transition.i.clear();
            transition.i.addAll(sharedElementsOut);

            a(transition, sharedElementsIn, sharedElementsOut);
        }
    }

    @Override
    public void b(Object transitionObject, View view) {
        if (transitionObject != null) {
            B transition = (B) transitionObject;
            transition.d(view);
        }
    }

    @Override
    public void a(ViewGroup sceneRoot, Object transitionObject) {
        B transition = (B) transitionObject;
        final ViewGroup listenedSceneRoot = sceneRoot;
        // Returns when the root is already in E.c or b.i.i.v.A(root) is false; the add below makes
        // a repeat call return here while the root stays in E.c.
        if (E.c.contains(listenedSceneRoot) || !b.i.i.v.A(listenedSceneRoot)) {
            return;
        }
        E.c.add(listenedSceneRoot);

        B transitionClone;

        // With no transition, a clone_2 copy of the static E.a is used, so E.a itself is not the
        // object given a(sceneRoot, true) or the listener.
        if (transition == null) {
            transitionClone = E.a.clone_2();
        } else {
            transitionClone = transition.clone_2();
        }

        // Each B stored for this root gets c(root) before the clone's a call; a missing or empty
        // entry skips this.
        ArrayList<B> runningTransitions = (ArrayList) E.a().get(listenedSceneRoot);
        if (runningTransitions != null && runningTransitions.size() > 0) {
            for (B pausedTransition : runningTransitions) {
                pausedTransition.c(listenedSceneRoot);
            }
        }
        if (transitionClone != null) {
            transitionClone.a(sceneRoot, true);
        }

        x oldScene = x.a(listenedSceneRoot);
        // b_4 runs only when x.a on the scene's own a field returns that same scene.
        if (oldScene != null && x.a(oldScene.a) == oldScene) {
            Runnable act = oldScene.b_4;
            if (act != null) {
                act.run();
            }
        }

        listenedSceneRoot.setTag(ResourceIds.transition_current_scene, null);

        if (transitionClone != null) {
            // A single E.a_2 serves as both the attach-state and the pre-draw listener.
            E.a_2 listener = new E.a_2(transitionClone, listenedSceneRoot);
            listenedSceneRoot.addOnAttachStateChangeListener(listener);
            listenedSceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    @Override
    public void a(Object transitionObject, Object enterTransition,
                  ArrayList<View> enteringViews, Object exitTransition,
                  ArrayList<View> exitingViews, Object sharedElementTransition,
                  ArrayList<View> sharedViews) {
        ((B) transitionObject).a(new r(this,
                enterTransition, enteringViews, exitTransition, exitingViews,
                sharedElementTransition, sharedViews));
    }

    @Override
    public void a(Object transitionObject, ArrayList<View> sharedViews, ArrayList<View> sharedViewsNames) {
        B transition = (B) transitionObject;
        if (transition instanceof H) {
            H set = (H) transition;
            int count = set.I.size();
            for (int i = 0; i < count; i++) {
                B child = set.a(i);
                a(child, sharedViews, sharedViewsNames);
            }
        } else if (!hasTargets(transition)) {
            List<View> targets = transition.i;
            // A leaf changes only when its i list matches sharedViews in size and contains them
            // all. Then each sharedViewsNames entry, with null counting as none, goes to a(View),
            // and d is called on each sharedViews entry from the last index down.
            if (targets.size() == sharedViews.size() &&
                    targets.containsAll(sharedViews)) {
                int targetCount = sharedViewsNames == null ? 0 : sharedViewsNames.size();
                for (int i = 0; i < targetCount; i++) {
                    transition.a(sharedViewsNames.get(i));
                }
                for (int i = sharedViews.size() - 1; i >= 0; i--) {
                    transition.d(sharedViews.get(i));
                }
            }
        }
    }

    @Override
    public void a(Object transitionObject, View view) {
        if (transitionObject != null) {
            B transition = (B) transitionObject;
            transition.a(view);
        }
    }

    @Override
    public void a(Object transitionObject, Rect epicenter) {
        if (transitionObject != null) {
            final Rect listenerRect = epicenter;
            ((B) transitionObject).a(new s(this, listenerRect));
        }
    }

    /**
     * False only when fa.a accepts all three of h, j and k; the target-editing overrides skip any
     * transition for which this returns true.
     */
    public static boolean hasTargets(B transition) {
        return !(fa.a(transition.h)
                && fa.a(transition.j)
                && fa.a(transition.k));
    }
}
