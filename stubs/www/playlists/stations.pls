[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/live/station_a.wav
Title1=Station A
Length1=-1
File2=http://127.0.0.1:8765/live/station_b.wav
Length2=-1
Version=2
