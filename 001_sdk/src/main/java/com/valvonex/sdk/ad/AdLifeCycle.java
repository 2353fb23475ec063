/*
 * Enforces the allowed order of SDK initialization and of each ad's load, show and teardown. It
 * records the states reached and throws AdLifeCycleException on an out-of-order call.
 * Initialization states live in one static list shared by all instances, while each ad's states
 * live in its own list, which starts with NEW. Every transition checks the recorded states and
 * then appends; states are never removed, so a failed or destroyed ad stays that way.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.exception.AdLifeCycleException;

import java.util.ArrayList;
import java.util.List;

public class AdLifeCycle {

	private enum State {
		INITIALIZATION_ATTEMPTED,
		INITIALIZED,
		NEW,
		LOAD_ATTEMPTED,
		LOADED,
		SHOW_ATTEMPTED,
		SHOWING,
		DISMISSED,
		FAILED,
		DESTROYED
	}
	
	/**
	 * Static, so initialization is recorded once per process and every ad instance checks the same
	 * list.
	 */
	private static List<State> initializationStateList = new ArrayList<State>();
	private List<State> stateList = new ArrayList<State>();
	
	public AdLifeCycle() {
		stateList.add(State.NEW);
	}
	
	public static void initializationAttempted() throws AdLifeCycleException {
		synchronized (initializationStateList) {
			expectInitializationNotAttempted();
			initializationStateList.add(State.INITIALIZATION_ATTEMPTED);
		}
	}
	
	public static void initialized() throws AdLifeCycleException {
		synchronized (initializationStateList) {
			expectNotInitialized();
			initializationStateList.add(State.INITIALIZED);
		}
	}
	
	public boolean hasShowAttemptOcurred() {
		return stateList.contains(State.SHOW_ATTEMPTED);
	}
	
	/**
	 * Requires the SDK to be initialized and allows only one load per instance. A second call
	 * throws even after a successful load, so reloading needs a new AdLifeCycle.
	 */
	public void loadAttempted() throws AdLifeCycleException {
		synchronized (stateList) {
			expectInitialized();
			expectNotDestroyed();
			expectNotFailed();
			if (stateList.contains(State.LOAD_ATTEMPTED)) {
				throw new AdLifeCycleException("Load has already been attempted on ad");
			}
			stateList.add(State.LOAD_ATTEMPTED);
		}
	}
	
	public void loaded() throws AdLifeCycleException {
		synchronized (stateList) {
			expectNotDestroyed();
			expectNotFailed();
			stateList.add(State.LOADED);
		}
	}
	
	/**
	 * Throws unless loaded was recorded earlier and no show attempt exists yet.
	 */
	public void showAttempted() throws AdLifeCycleException {
		synchronized (stateList) {
			expectNotDestroyed();
			expectNotFailed();
			if (!stateList.contains(State.LOADED)) {
				throw new AdLifeCycleException("Ad has not been loaded");
			}
			if (stateList.contains(State.SHOW_ATTEMPTED)) {
				throw new AdLifeCycleException("Show has already been attempted on ad");
			}
			stateList.add(State.SHOW_ATTEMPTED);
		}
	}
	
	public void showing() throws AdLifeCycleException {
		synchronized (stateList) {
			expectNotDestroyed();
			expectNotFailed();
			stateList.add(State.SHOWING);
		}
	}
	
	public void dismissed() throws AdLifeCycleException {
		synchronized (stateList) {
			expectNotDestroyed();
			stateList.add(State.DISMISSED);
		}
	}
	
	/**
	 * Repeated calls record FAILED only once, but the call throws if the ad was already destroyed.
	 */
	public void failed() throws AdLifeCycleException {
		synchronized (stateList) {
			expectNotDestroyed();
			if (!stateList.contains(State.FAILED)) {
				stateList.add(State.FAILED);
			}
		}
	}
	
	/**
	 * Never throws and records DESTROYED only once, so teardown paths can call it from any state.
	 */
	public void destroyed() {
		synchronized (stateList) {
			if (!stateList.contains(State.DESTROYED)) {
				stateList.add(State.DESTROYED);
			}
		}
	}
	
	private static void expectInitializationNotAttempted() throws AdLifeCycleException {
		if (initializationStateList.contains(State.INITIALIZATION_ATTEMPTED)) {
			throw new AdLifeCycleException("Initialization already attempted on SDK");
		}
	}
	
	private static void expectNotInitialized() throws AdLifeCycleException {
		if (initializationStateList.contains(State.INITIALIZED)) {
			throw new AdLifeCycleException("SDK has already been initialized");
		}
	}
	
	private void expectInitialized() throws AdLifeCycleException {
		if (!initializationStateList.contains(State.INITIALIZED)) {
			throw new AdLifeCycleException("SDK has not been initialized");
		}
	}
	
	private void expectNotFailed() throws AdLifeCycleException {
		if (stateList.contains(State.FAILED)) {
			throw new AdLifeCycleException("Ad has already failed");
		}
	}
	
	private void expectNotDestroyed() throws AdLifeCycleException {
		if (stateList.contains(State.DESTROYED)) {
			throw new AdLifeCycleException("Ad was already destroyed");
		}
	}
}
