[{"packagename":"com.taldator.bowman","version_code":2},{"packagename":"com.example.archery","version_code":5}]
